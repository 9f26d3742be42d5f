/*
 * Insets listener that hands every insets pass to AndroidLauncher.handleWindowInsets and returns
 * its result unchanged.
 */
package at.solmerel.bytebeasts.android;

import android.view.View;
import android.view.WindowInsets;

public final class LauncherInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return AndroidLauncher.handleWindowInsets(view, insets);
    }
}
