/*
 * Runs the given DeferredAction when the Android back key goes down and consumes it; any other key
 * is left unhandled for other processors.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;

public final class BackKeyListener extends InputAdapter {
    public final DeferredAction action;

    public BackKeyListener(DeferredAction action) { this.action = action; }

    @Override public boolean keyDown(int keycode) {
        if (keycode != Input.Keys.BACK)
            return false;
        action.run();
        return true;
    }
}
