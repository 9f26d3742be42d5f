/*
 * On a credits click, builds a ScreenActionRunnable with code 16 for the settings screen's game
 * and hands it to runOnceOnMainThread instead of switching screens inside the click handler.
 */
package app.screens;

import at.solmerel.bytebeasts.ui.ScreenActionRunnable;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Click listener of the credits button on the settings screen. */
public final class CreditsClickListener extends ClickListener {
    public final SettingsScreen settings;

    public CreditsClickListener(SettingsScreen settings) {
        this.settings = settings;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        settings.game.runOnceOnMainThread(new ScreenActionRunnable(settings.game, 16));
    }
}
