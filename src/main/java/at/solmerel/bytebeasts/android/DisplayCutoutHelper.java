/*
 * Sets short-edges cutout mode on window attributes, which take effect only once written back to
 * the window.
 */
package at.solmerel.bytebeasts.android;

import android.view.WindowManager;

public final class DisplayCutoutHelper {
    public static void enableDisplayCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
