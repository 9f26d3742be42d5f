/*
 * Handles three rift reveal actions by number. Action 0 plays the scan ping, and 1 plays the lock
 * cue with a pulse when vibration is on. Any other value leaves the reveal screen: it starts a
 * RiftBattleScreen with the encounter and beast, unless the player data still has lockout time
 * left for this encounter id.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.world.RiftEncounter;

public final class RiftActionTask implements Runnable {
    public final int action;
    public final RiftRevealScreen rift;

    public RiftActionTask(RiftRevealScreen rift, int action) {
        this.action = action;
        this.rift = rift;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                BeastsGame game = rift.game;
                // Plays the scan ping at 0.92 with no side offset.
                game.audio.playCueAdjusted(AudioCues.AudioCue.SCAN_PING, game.playerData.soundEnabled, 0.92f, 0f);
                return;
            }
            case 1: {
                BeastsGame game = rift.game;
                game.audio.playCue(AudioCues.AudioCue.RIFT_LOCK, game.playerData.soundEnabled);
                if (game.playerData.vibrationEnabled) {
                    game.worldService.platform().pulse(28, 0.46f);
                }
                return;
            }
            default: {
                BeastsGame game = rift.game;
                PlayerData data = game.playerData;
                RiftEncounter encounter = rift.encounter;
                // a rift still locked out does not open the battle
                if (data.riftLockoutRemainingMs(encounter.id()) > 0L) {
                    // Any remaining time, even 1 ms, sends the player to level select.
                    game.showLevelSelect();
                } else {
                    game.setScreen(new RiftBattleScreen(game, encounter, rift.beast));
                }
                return;
            }
        }
    }
}
