package app.screens;

import at.solmerel.bytebeasts.ui.ScreenActionRunnable;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class IncubatorLinkListener extends ClickListener {
    public final InventoryScreen screen;

    public IncubatorLinkListener(InventoryScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Action 9 (the egg incubator) is handed to game.runOnceOnMainThread rather than being run directly inside the
        // click handler.
        screen.game.runOnceOnMainThread(new ScreenActionRunnable(screen.game, 9));
    }
}
