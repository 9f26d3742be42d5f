package at.solmerel.bytebeasts.ui;

import at.solmerel.bytebeasts.model.PlayerData;

import app.context.BeastsGame;

import app.screens.CreditsScreen;
import app.screens.EggIncubatorScreen;
import app.screens.ExpeditionScreen;
import app.screens.HelpScreen;
import app.screens.InventoryScreen;
import app.screens.MissionsScreen;
import app.screens.MultiplayerConnectScreen;
import app.screens.PermissionsScreen;
import app.screens.RosterScreen;
import app.screens.SettingsScreen;
import app.screens.ShopScreen;

/**
 * Runs the navigation chosen by op. Any unlisted op, including a negative one, opens the credits.
 */
public final class ScreenActionRunnable implements Runnable {

    public final int op;
    public final BeastsGame screen;

    public ScreenActionRunnable(BeastsGame screen, int op) {
        this.op = op;
        this.screen = screen;
    }

    @Override
    public void run() {
        switch (op) {
            // The roster gets a runnable with op 7, which shows home when run.
            case 0: screen.setScreen(new RosterScreen(screen, new ScreenActionRunnable(screen, 7))); break;
            case 1: screen.setScreen(new ExpeditionScreen(screen, null)); break;
            case 2: screen.setScreen(new MissionsScreen(screen)); break;
            case 3: screen.setScreen(new ShopScreen(screen)); break;
            case 4: screen.onBackPressed(); break;
            case 5: screen.setScreen(new EggIncubatorScreen(screen)); break;
            case 6: screen.setScreen(new SettingsScreen(screen)); break;
            case 7: screen.showStartScreen(); break;
            case 8: screen.setScreen(new InventoryScreen(screen)); break;
            // Ops 5 and 9 both open the incubator.
            case 9: screen.setScreen(new EggIncubatorScreen(screen)); break;
            case 10: screen.showLevelSelect(); break;
            case 11: screen.setScreen(new HelpScreen(screen)); break;
            case 12: screen.setScreen(new MultiplayerConnectScreen(screen, null)); break;
            case 13: screen.showBeast(); break;
            case 14: {
                // Restart: drop the save and start over with fresh player data.
                PlayerData replaced = screen.playerData;
                PlayerData fresh = new PlayerData();
                // With no previous data, the fresh data keeps its default preferences.
                if (replaced != null) {
                    // Keep app-wide preferences across a restart.
                    fresh.language = replaced.language;
                    fresh.soundEnabled = replaced.soundEnabled;
                    fresh.vibrationEnabled = replaced.vibrationEnabled;
                    fresh.reduceMotion = replaced.reduceMotion;
                    fresh.batterySaver = replaced.batterySaver;
                    fresh.permissionsIntroSeen = replaced.permissionsIntroSeen;
                    fresh.multiplayerDisplayName = replaced.multiplayerDisplayName;
                }
                fresh.migrateAfterLoad();
                // The fresh data is installed and attached before the old save files are deleted.
                // The save on the following line then writes the fresh state back to disk.
                screen.playerData = fresh;
                screen.worldService.attach(fresh);
                PlayerData.deleteSaveFiles();
                screen.playerData.save();
                screen.setScreen(new EggIncubatorScreen(screen));
                break;
            }
            case 15: screen.setScreen(new PermissionsScreen(screen)); break;

            default:
                screen.setScreen(new CreditsScreen(screen));
                break;
        }
    }

}
