package app.screens;

import at.solmerel.bytebeasts.world.RiftEncounter;
import com.badlogic.gdx.Gdx;
import text.Strings;

/** Deferred rift-encounter actions of a {@link HomeScreen}; {@code kind} selects the action. */
public final class EncounterRunnable implements Runnable {
    public final HomeScreen screen;
    public final RiftEncounter encounter;
    public final int kind;

    public EncounterRunnable(HomeScreen screen, RiftEncounter encounter, int kind) {
        this.screen = screen;
        this.encounter = encounter;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kinds 3 and 4 only post kinds 2 and 1 for later; the screen change itself happens in
        // kinds 0, 1, 2 and any other value.
        switch (kind) {
            case 0:
                screen.game.setScreen(new RiftScanScreen(screen.game, encounter, false));
                break;
            case 1: // only while this screen is still the current one
                // Posted work runs later, and by then another screen may be current. Switching
                // anyway would replace that screen.
                if (screen.game.getScreen() == screen) {
                    RiftScanScreen fallback = new RiftScanScreen(screen.game, encounter, false);
                    fallback.notice = Strings.get("world.toast.cameraFallback");
                    screen.game.setScreen(fallback);
                }
                break;
            case 2: // only while this screen is still the current one
                if (screen.game.getScreen() == screen) screen.game.setScreen(new RiftScanScreen(screen.game, encounter, true));
                break;
            case 3: // continue with action 2 on the render thread
                Gdx.app.postRunnable(new EncounterRunnable(screen, encounter, 2));
                break;
            case 4: // continue with action 1 on the render thread
                Gdx.app.postRunnable(new EncounterRunnable(screen, encounter, 1));
                break;
            // This does the same as kind 1 but without the current-screen check, so it switches
            // even after this screen was left.
            default: {
                RiftScanScreen fallback = new RiftScanScreen(screen.game, encounter, false);
                fallback.notice = Strings.get("world.toast.cameraFallback");
                screen.game.setScreen(fallback);
                break;
            }
        }
    }
}
