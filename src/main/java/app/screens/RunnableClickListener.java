package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Runs the given action on every click and ignores the event and position.
 */
public final class RunnableClickListener extends ClickListener {
    public final Runnable action;
    public RunnableClickListener(Runnable r) { this.action = r; }

    @Override public final void clicked(InputEvent event, float x, float y) {
        action.run();
    }
}
