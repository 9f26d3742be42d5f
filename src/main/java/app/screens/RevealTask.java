/*
 * Runs the end of a reveal or a bind, chosen by kind. Kind 0 casts target to RiftRevealScreen and
 * payload to Label: it plays the reveal cue, pulses if vibration is on and writes a done text. Any
 * other kind casts target to RiftBattleScreen and payload to String: it puts the text in the log
 * and plays a success or reward cue. target and payload must fit the kind, or the casts throw
 * ClassCastException.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BaseScreen;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

public final class RevealTask implements Runnable {
    public final int kind;
    public final BaseScreen target;
    public final Object payload;
    public final boolean critical;

    public RevealTask(BaseScreen target, Object payload, boolean critical, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.critical = critical;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // kind 0: reveal screen, payload is the label to update
                RiftRevealScreen s = (RiftRevealScreen) target;
                BeastsGame game = s.game;
                game.audio.playCue(AudioCues.AudioCue.BEAST_REVEAL, game.playerData.soundEnabled);
                if (game.playerData.vibrationEnabled) {
                    game.worldService.platform().pulse(58, 0.78f);
                }
                // A major rift takes the major text even when critical is set; otherwise critical
                // chooses the rare text.
                String text = Strings.get(s.encounter.isMajorRift() ? "world.reveal.doneMajor"
                        : (critical ? "world.reveal.doneRare" : "world.reveal.done"));
                ((Label) payload).setText(text);
                return;
            }
            default: {
                // other kinds: battle screen, payload is the log text
                RiftBattleScreen s = (RiftBattleScreen) target;
                s.logLabel.setText((String) payload);
                BeastsGame game = s.game;
                game.audio.playCue(critical ? AudioCues.AudioCue.BIND_SUCCESS : AudioCues.AudioCue.REWARD,
                        game.playerData.soundEnabled);
                if (game.playerData.vibrationEnabled) {
                    // A critical result pulses harder, 90 with 1.0 against 50 with 0.75.
                    game.worldService.platform().pulse(critical ? 90 : 50, critical ? 1.0f : 0.75f);
                }
                return;
            }
        }
    }
}
