/*
 * Resolves one bind attempt on a battle screen by asking the engine to bind with the stored power
 * and then branching on the turn result. A rejected attempt restores the log and buttons, and a
 * successful bind refreshes the HUD and wins the battle. An escape plays a shock and queues a
 * follow-up task. Anything else goes through the normal turn-result playback.
 */
package app.screens;

import at.solmerel.bytebeasts.battle.BattleEngine;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;

public final class BindTurnAction implements Runnable {
    public final RiftBattleScreen battle;
    public final float bindPower;

    public BindTurnAction(RiftBattleScreen battle, float bindPower) {
        this.battle = battle;
        this.bindPower = bindPower;
    }

    @Override
    public void run() {
        Actor pending = battle.pendingPanel;
        if (pending != null)
            pending.remove();
        // These references are cleared before the engine call, so every branch below, including
        // the early returns, starts with no timing panel on screen.
        battle.pendingPanel = null;
        battle.timingIndicator = null;
        battle.pendingMove = null;
        battle.timingValueLabel = null;
        battle.timingBox = null;
        BattleEngine.TurnResult outcome = battle.engine.bind(bindPower);
        if (outcome.rejected) {
            battle.resultShown = false;
            battle.logLabel.setText(outcome.message);
            battle.refreshButtons();
            return;
        }
        if (outcome.bindSuccess) {
            battle.refreshHud();
            battle.winBattle();
            return;
        }
        if (outcome.outcome == BattleEngine.Outcome.ESCAPED) {
            battle.playRiftShock();
            battle.logLabel.setText(outcome.message);
            // The follow-up task is queued on the stage instead of running now: after 0.2 s with
            // reduce motion on, or 0.6 s otherwise.
            SequenceAction sa = Actions
                    .sequence(Actions.delay(battle.isReduceMotion() ? 0.2F : 0.6F),
                            Actions.run(new RiftBattleEventTask(this.battle, 2)));
            battle.stage.addAction(
                    sa);
            return;
        }
        battle.resultShown = false;
        battle.engine.wildHp();
        battle.playTurnResult(outcome);
    }
}
