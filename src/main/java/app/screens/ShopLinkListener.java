package app.screens;

import at.solmerel.bytebeasts.ui.ScreenActionRunnable;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class ShopLinkListener extends ClickListener {
    public final InventoryScreen screen;

    public ShopLinkListener(InventoryScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Action 3 (the shop) is handed to game.runOnceOnMainThread rather than being run directly inside the
        // click handler.
        screen.game.runOnceOnMainThread(new ScreenActionRunnable(screen.game, 3));
    }
}
