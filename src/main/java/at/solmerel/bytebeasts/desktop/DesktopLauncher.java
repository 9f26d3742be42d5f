package at.solmerel.bytebeasts.desktop;

import app.context.BeastsGame;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start: the game in a phone-sized 390 x 844 window, with the desktop stand-in platform
 * (DemoWorldPlatform, chosen by BeastsGame's no-argument constructor). Run it with the assets
 * folder as the working directory: content folders are listed from there, and the save files are
 * written there.
 */
public final class DesktopLauncher {

    private DesktopLauncher() {
    }

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration cfg = new Lwjgl3ApplicationConfiguration();
        cfg.setTitle("ByteBeasts");
        cfg.setWindowedMode(390, 844);
        cfg.useVsync(true);
        cfg.setForegroundFPS(60);
        new Lwjgl3Application(new BeastsGame(), cfg);
    }
}
