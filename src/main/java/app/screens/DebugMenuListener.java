package app.screens;

import at.solmerel.bytebeasts.android.UiActionTask;
import at.solmerel.bytebeasts.ui.BaseScreen;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Queues a debug-only action on the game when clicked, but only in debug
 * builds (gated by {@code platform().isDebugBuild()}).
 */
public final class DebugMenuListener extends ClickListener {
    public final SettingsScreen screen;

    public DebugMenuListener(SettingsScreen screen) { this.screen = screen; }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        BaseScreen s = screen;
        // Clicks do nothing outside debug builds. The action is queued for the main thread instead
        // of running inside the click handler.
        if (s.game.worldService.platform().isDebugBuild()) {
            s.game.runOnceOnMainThread(new UiActionTask(8, this));
        }
    }
}
