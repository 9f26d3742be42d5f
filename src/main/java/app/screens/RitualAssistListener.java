/*
 * Handles the assist button during a frequency ritual on RiftScanScreen. A click does nothing if
 * the panel has completed, or if there is no ritual or no assist available. Otherwise it applies
 * the assist, redraws the hit pips and status text, and disables the button. RitualBuildTask with
 * kind 1 is then scheduled on the stage to run after 0.20 s.
 */
package app.screens;

import at.solmerel.bytebeasts.world.RitualEngine;

import text.Strings;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class RitualAssistListener extends ClickListener {
    public final RiftScanScreen panel;
    public final Label hitsLabel;
    public final Label statusLabel;
    public final TextButton assistButton;

    public RitualAssistListener(RiftScanScreen panel, Label hitsLabel, Label statusLabel, TextButton assistButton) {
        this.panel = panel;
        this.hitsLabel = hitsLabel;
        this.statusLabel = statusLabel;
        this.assistButton = assistButton;
    }
    @Override
    public final void clicked(InputEvent event, float x, float y) {
        final RiftScanScreen panel = this.panel;
        if (panel.completed)
            return;
        final RitualEngine.FrequencyRitual frequencyRitual = panel.ritual;
        if (!(frequencyRitual != null && frequencyRitual.assistAvailable()))
            return;
        // The labels are updated only after assist, so the pips show the hit count that includes
        // it.
        frequencyRitual.assist();
        hitsLabel.setText(RiftScanScreen.renderPips(frequencyRitual.hits()));
        statusLabel.setText(Strings.get("world.ritual.freq.done"));
        assistButton.setDisabled(true);
        // The delay keeps the updated labels on screen for 0.20 s before RitualBuildTask runs.
        panel.stage.addAction(Actions.sequence(Actions.delay(0.20f), Actions.run(new RitualBuildTask(panel, 1))));
    }
}
