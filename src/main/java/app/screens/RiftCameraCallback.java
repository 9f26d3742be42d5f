/*
 * Carries a camera result to the rendering thread and opens the ritual screen. Kinds 0 and 1 only
 * repost themselves through Gdx.app.postRunnable, so the real work runs on the rendering thread on
 * a later frame. Kind 2 and higher clear scanInFlight and then switch screens.
 */
package app.screens;

import at.solmerel.bytebeasts.world.RiftEncounter;

import app.context.BeastsGame;
import com.badlogic.gdx.Gdx;
import text.Strings;

public final class RiftCameraCallback implements Runnable {
    public final int kind; // 0 and 1 post kinds 3 and 2; 2 opens the ritual with the camera-fallback notice, other kinds open it plainly
    public final HuntScreen screen; public final RiftEncounter encounter;
    public RiftCameraCallback(HuntScreen screen, RiftEncounter encounter, int kind) {
        this.screen = screen; this.encounter = encounter; this.kind = kind;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                Gdx.app.postRunnable(new RiftCameraCallback(screen, encounter, 3));
                break;
            case 1:
                Gdx.app.postRunnable(new RiftCameraCallback(screen, encounter, 2));
                break;
            case 2:
                screen.scanInFlight = false;
                BeastsGame localGame = screen.game;
                // The ritual opens only if the hunt screen is still current; otherwise only the
                // in-flight flag is cleared.
                if (localGame.getScreen() == screen) {
                    RiftScanScreen ritual = new RiftScanScreen(localGame, encounter, false);
                    ritual.notice = Strings.get("world.toast.cameraFallback");
                    localGame.setScreen(ritual);
                }
                break;
            default:
                screen.scanInFlight = false;
                BeastsGame cardGame = screen.game;
                // Kinds 3 and higher open the ritual with the constructor flag true and no notice.
                if (cardGame.getScreen() == screen) cardGame.setScreen(new RiftScanScreen(cardGame, encounter, true));
                break;
        }
    }
}
