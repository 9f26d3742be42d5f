/*
 * On click, builds a ScreenActionRunnable with code 15 for the settings screen's game and hands it
 * to runOnceOnMainThread; the listener keeps no state beyond the screen it was built with.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import at.solmerel.bytebeasts.ui.ScreenActionRunnable;

/** Click listener of the permission settings button. */
public final class PermissionSettingsListener extends ClickListener {
    public final SettingsScreen settings;

    public PermissionSettingsListener(SettingsScreen settings) {
        this.settings = settings;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        settings.game.runOnceOnMainThread(new ScreenActionRunnable(settings.game, 15));
    }
}
