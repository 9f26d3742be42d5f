/*
 * Handles one tap on the frequency ritual by passing it to the screen's FrequencyRitual, redrawing
 * the pips and reacting to the result. The ritual and the completed flag live on RiftScanScreen,
 * where RitualBuildTask creates the ritual before wiring this task.
 */
package app.screens;

import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.world.RitualEngine;

import app.context.BeastsGame;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import text.Strings;

public final class FrequencyTapTask implements Runnable {
    public final RiftScanScreen ritual;
    public final Label status;
    public final Label hint;
    public final TextButton catchButton;
    public FrequencyTapTask(RiftScanScreen ritual, Label status, Label hint, TextButton catchButton) {
        this.ritual = ritual;
        this.status = status;
        this.hint = hint;
        this.catchButton = catchButton;
    }

    @Override public final void run() {
        RiftScanScreen r = ritual;
        // Taps after completion, or before the ritual exists, do nothing.
        if (r.completed || r.ritual == null) return;
        RitualEngine.FrequencyRitual.Result res = r.ritual.tap();
        // The label passed as status holds the pips, and hint holds the message.
        status.setText(RiftScanScreen.renderPips(r.ritual.hits()));
        if (res == RitualEngine.FrequencyRitual.Result.COMPLETE) {
            hint.setText(Strings.get("world.ritual.freq.done"));
            catchButton.setDisabled(true);
            BeastsGame g = r.game;
            g.audio.playCue(AudioCues.AudioCue.RIFT_LOCK, g.playerData.soundEnabled);
            // Completion waits 0.05 s under reduce motion and 0.35 s otherwise, then
            // RitualBuildTask kind 1 calls completeScan.
            r.stage.addAction(Actions.sequence(
                Actions.delay(g.playerData.reduceMotion ? 0.05f : 0.35f),
                Actions.run(new RitualBuildTask(r, 1))));
        } else if (res == RitualEngine.FrequencyRitual.Result.HIT) {
            // Remaining hits count down from 3, so after the first hit the message gets 2.
            hint.setText(Strings.format("world.ritual.freq.hit", 3 - r.ritual.hits()));
            r.game.audio.playCueAdjusted(AudioCues.AudioCue.SCAN_PING, r.game.playerData.soundEnabled, 0.9f, 0f);
            if (r.game.playerData.vibrationEnabled) r.game.worldService.platform().pulse(36, 0.6f);
        } else if (res == RitualEngine.FrequencyRitual.Result.MISS) {
            // From the second miss on, the wider-hint message replaces the plain one.
            hint.setText(Strings.get(r.ritual.misses() >= 2 ? "world.ritual.freq.missWider" : "world.ritual.freq.miss"));
            if (r.game.playerData.vibrationEnabled) r.game.worldService.platform().pulse(14, 0.2f);
        }
    }
}
