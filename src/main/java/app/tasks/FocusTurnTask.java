package app.tasks;

import app.context.BeastsGame;
import app.screens.RiftBattleScreen;
import at.solmerel.bytebeasts.battle.BattleEngine;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.KeyBuilder;
import text.Strings;

/**
 * Deferred feedback for a focus turn on the rift battle screen, queued by playTurnResult like the
 * other turn tasks. {@code stamina} is the SP the engine reported right after the focus, so the bar
 * shows the turn's gain before the closing refresh.
 */
public final class FocusTurnTask implements Runnable {
    public final int kind;
    public final RiftBattleScreen battle;
    public final BattleEngine.TurnResult result;
    public final int stamina;

    public FocusTurnTask(RiftBattleScreen battle, BattleEngine.TurnResult result, int stamina, int kind) {
        this.kind = kind;
        this.battle = battle;
        this.result = result;
        this.stamina = stamina;
    }

    @Override
    public final void run() {
        RiftBattleScreen s = battle;
        BattleEngine.TurnResult r = result;
        // Kind 1 is the only kind queued (the focus turn).
        switch (kind) {
            default -> {
                s.logLabel.setText(Strings.format("battle.msg.focus", r.spGained));
                // The divisor of at least 1 keeps a zero stamina maximum from dividing by zero.
                s.playerSpBar.setValue((float) stamina / Math.max(1, s.engine.staminaMax()));
                s.playerSpLabel.setText(Strings.format("battle.ui.sp", stamina, s.engine.staminaMax()));
                s.focusChip.setText(Strings.format("battle.ui.focus_chip", s.engine.focusStacks()));
                s.focusChip.setColor(UiStyles.HIGHLIGHT);
                s.showFloatingText(s.playerPortrait, Strings.format("battle.ui.float_focus", r.spGained),
                        UiStyles.HIGHLIGHT, 0.84f, 26f);
                // A focus passive (Kernel Heart) is called out in the centre, as attack passives are.
                if (!r.passiveCue.isEmpty()) {
                    s.showCenterPopup(Strings.format("battle.ui.passive", KeyBuilder.passiveName(r.passiveCue)),
                            UiStyles.HIGHLIGHT, 0.82f);
                }
                BeastsGame game = s.game;
                game.audio.playCueAdjusted(AudioCues.AudioCue.SCAN_PING, game.playerData.soundEnabled, 1.2f, 0f);
                if (game.playerData.vibrationEnabled) game.worldService.platform().pulse(18, 0.3f);
            }
        }
    }
}
