/*
 * Checks each sigil node tap against the code at the shared progress index. All four listeners
 * share progress, code and both labels. A correct tap therefore advances the sequence for every
 * node, and a wrong one resets it for all of them.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import text.Strings;

// One of the numbered sigil nodes: tapping the nodes in the shown code order completes the ritual.
public final class SigilNodeListener extends ClickListener {
    public final RiftScanScreen screen;
    public final int node;
    public final int[] code;
    public final int[] progress;
    public final Label progressLabel;
    public final Label shown;
    public final String codeText;

    public SigilNodeListener(RiftScanScreen screen, int node, int[] code, int[] progress,
                      Label progressLabel, Label shown, String codeText) {
        this.screen = screen; this.node = node; this.code = code; this.progress = progress;
        this.progressLabel = progressLabel; this.shown = shown; this.codeText = codeText;
    }

    @Override public final void clicked(InputEvent event, float x, float y) {
        // Taps after completion are ignored.
        if (screen.completed) return;
        if (node == code[progress[0]]) {
            progress[0]++;
            if (screen.game.playerData.vibrationEnabled)
                screen.game.worldService.platform().pulse(20, 0.35f);
            // With a four-entry code, the fourth correct tap brings progress to 4 and completes
            // the scan. Returning here keeps progress from being used as an index past the end.
            if (progress[0] >= code.length) {
                screen.completeScan();
                return;
            }
            // The label counts from one: after the first correct tap progress is 1, so it reads
            // node 2 of 4.
            progressLabel.setText(Strings.format("world.ritual.sigil.node",
                progress[0] + 1, 4));
        } else {
            // Wrong node: progress resets and the code is shown again.
            progress[0] = 0;
            progressLabel.setText(Strings.get("world.ritual.sigil.broke"));
            Label shownLabel = shown;
            // Pending hide actions are cleared first, so an earlier hide cannot blank the restored
            // code before its own 1.8 s delay ends.
            shownLabel.clearActions();
            shownLabel.setText(codeText);
            shownLabel.addAction(Actions.sequence(
                Actions.delay(1.8f),
                Actions.run(new HiddenSigilTask(shownLabel, 1))));
        }
    }
}
