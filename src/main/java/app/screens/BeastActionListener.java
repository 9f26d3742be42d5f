/*
 * Turns a click on a beast's control into a GameActionTask carrying this listener, the beast and
 * action code 10, and hands it to the game's runOnceOnMainThread instead of acting inside the
 * click handler.
 */
package app.screens;

import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.model.Beast;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Click listener that queues a game action for a beast. */
public final class BeastActionListener extends ClickListener {
    public final HomeScreen screen;
    public final Beast beast;

    public BeastActionListener(HomeScreen screen, Beast beast) {
        this.screen = screen;
        this.beast = beast;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        screen.game.runOnceOnMainThread(new GameActionTask(this, beast, 10));
    }
}
