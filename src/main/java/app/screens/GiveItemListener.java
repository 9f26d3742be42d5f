package app.screens;

import at.solmerel.bytebeasts.ui.ScreenActionRunnable;

import app.context.BeastsGame;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class GiveItemListener extends ClickListener {
    public final InventoryScreen screen;

    public GiveItemListener(InventoryScreen screen) {
        this.screen = screen;
    }
    @Override
    public final void clicked(InputEvent event, float x, float y) {

        InventoryScreen screen = this.screen;
        BeastsGame game = screen.game;
        // Giving needs an active beast, and with none the click does nothing. Otherwise action 13
        // (the beast's info screen, which holds the held-item dialog) is posted to run once on the
        // main thread.
        if (game.playerData.currentBeast != null) {
            game.runOnceOnMainThread(new ScreenActionRunnable(game, 13));
        }
    }
}
