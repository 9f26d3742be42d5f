/*
 * Merges repeated triggers, such as back-key presses, into a single run of the action on a later
 * loop pass through Gdx.app.postRunnable. The phase-0 and phase-1 instances share the flag array,
 * and any phase other than 0 acts as phase 1.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.Gdx;

/** Phase 0 posts a phase 1 copy once; phase 1 clears the flag and runs the action. */
public final class DeferredAction implements Runnable {
    public final int phase;
    public final boolean[] fired;
    public final ScreenCallbackRunnable action;

    public DeferredAction(boolean[] fired, ScreenCallbackRunnable action, int phase) {
        this.phase = phase;
        this.fired = fired;
        this.action = action;
    }

    @Override public void run() {
        switch (phase) {
            default -> {
                fired[0] = false;
                action.run();
            }
            case 0 -> {
                if (fired[0]) return;
                fired[0] = true;
                Gdx.app.postRunnable(new DeferredAction(fired, action, 1));
            }
        }
    }
}
