package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.ui.AudioCues;

/**
 * Emit 0 leaves the battle (the leave confirmation was accepted) and 1 asks to leave (the header
 * back). Any other value plays the battle-start cue and, if vibration is on, a short pulse.
 */
public final class BattleStartTask implements Runnable {
    public final int emit;
    public final BattleScreen battle;

    public BattleStartTask(BattleScreen battle, int emit) {
        this.emit = emit;
        this.battle = battle;
    }

    @Override
    public final void run() {
        switch (emit) {
            case 0:
                battle.leaveBattle();
                return;
            case 1:
                battle.requestLeave();
                return;
            default: {
                BeastsGame game = battle.game;
                game.audio.playCue(AudioCues.AudioCue.BATTLE_START, game.playerData.soundEnabled);
                if (game.playerData.vibrationEnabled) {
                    game.worldService.platform().pulse(18, 0.28f);
                }
                return;
            }
        }
    }
}
