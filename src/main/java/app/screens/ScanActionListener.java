/*
 * Click listener whose fixed action code picks a RiftScanScreen step: 0 returns to level select, 1
 * tries the camera scan, and any other code opens the slider search.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class ScanActionListener extends ClickListener {
    public final int action;
    public final RiftScanScreen scan;

    public ScanActionListener(RiftScanScreen scan, int action) {
        this.action = action;
        this.scan = scan;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        switch (action) {
            case 0:
                scan.game.showLevelSelect();
                break;
            case 1:
                scan.tryStartCameraScan();
                break;
            default:
                // The search is skipped while a camera scan is pending, so tapping the fallback
                // button cannot replace the camera flow.
                if (!scan.cameraRequested) scan.showSearch();
        }
    }
}
