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
 * Turns an op code into one navigation step on the game; callers such as ActionClickListener pass
 * it to runOnceOnMainThread. Most ops set a new screen, while ops 4, 7, 10 and 13 call game
 * methods instead. Op 14 restarts with fresh player data, and any op outside 0 to 15 opens the
 * credits. Ops 5 and 9 both open the egg incubator.
 */
public final class ScreenActionRunnable implements Runnable {

    public final int op;
    public final BeastsGame game;

    public ScreenActionRunnable(BeastsGame game, int op) {
        this.op = op;
        this.game = game;
    }

    @Override
    public void run() {
        switch (op) {
            // The roster is handed an op 7 runnable, which calls showStartScreen.
            case 0: game.setScreen(new RosterScreen(game, new ScreenActionRunnable(game, 7))); break;
            case 1: game.setScreen(new ExpeditionScreen(game, null)); break;
            case 2: game.setScreen(new MissionsScreen(game)); break;
            case 3: game.setScreen(new ShopScreen(game)); break;
            case 4: game.onBackPressed(); break;
            case 5: game.setScreen(new EggIncubatorScreen(game)); break;
            case 6: game.setScreen(new SettingsScreen(game)); break;
            case 7: game.showStartScreen(); break;
            case 8: game.setScreen(new InventoryScreen(game)); break;
            case 9: game.setScreen(new EggIncubatorScreen(game)); break;
            case 10: game.showLevelSelect(); break;
            case 11: game.setScreen(new HelpScreen(game)); break;
            case 12: game.setScreen(new MultiplayerConnectScreen(game, null)); break;
            case 13: game.showBeast(); break;
            case 14: {
                // Restart: drop the save and start over with fresh player data.
                PlayerData replaced = game.playerData;
                PlayerData fresh = new PlayerData();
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
                // The fresh data goes through the same migration step as loaded data before the
                // game and world service take it.
                fresh.migrateAfterLoad();
                game.playerData = fresh;
                game.worldService.attach(fresh);
                // Save files are deleted before save is called, so the deletion cannot remove the
                // fresh save written on the next line.
                PlayerData.deleteSaveFiles();
                game.playerData.save();
                game.setScreen(new EggIncubatorScreen(game));
                break;
            }
            case 15: game.setScreen(new PermissionsScreen(game)); break;

            default:
                game.setScreen(new CreditsScreen(game));
                break;
        }
    }

}
