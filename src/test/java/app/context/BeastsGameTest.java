/*
 * Starts the whole game on the test host and checks which screen it lands on. A fresh save opens
 * the egg incubator, and a save with a hatched companion resumes on the home screen. It also
 * checks that the back hook of each screen leads to a fixed screen. Each test calls
 * GdxTestHost.start before startGame, and startGame resets the demo world platform so that no
 * world state carries over from an earlier test.
 */
package app.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.screens.BeastCollectionScreen;
import app.screens.BeastInfoScreen;
import app.screens.CareScreen;
import app.screens.CreditsScreen;
import app.screens.EggIncubatorScreen;
import app.screens.ExpeditionScreen;
import app.screens.HomeScreen;
import app.screens.HuntScreen;
import app.screens.InventoryScreen;
import app.screens.OnboardingScreen;
import app.screens.SettingsScreen;
import app.screens.ShopScreen;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;

class BeastsGameTest {

    /**
     * create must run before getScreen, playerData or audio are read, because the tests below read
     * all three straight after this call.
     */
    private static BeastsGame startGame() {
        DemoWorldPlatform.reset();
        BeastsGame game = new BeastsGame();
        game.create();
        return game;
    }

    @Test
    void firstStartShowsTheIncubatorWithContentAndCuesLoaded() {
        GdxTestHost.start();

        BeastsGame game = startGame();

        // With no save file the start screen is the incubator in first-run mode, and it must offer
        // at least one egg while no companion is set yet.
        EggIncubatorScreen incubator = assertInstanceOf(EggIncubatorScreen.class, game.getScreen());
        assertTrue(incubator.firstRun);
        assertTrue(!incubator.eggs.isEmpty());
        assertNull(game.playerData.currentBeast);
        // After create the game expects one audio player for each AudioCue value, so adding a cue
        // changes this expected count along with it.
        assertEquals(AudioCues.AudioCue.values().length, game.audio.players.size());
        assertTrue(game.audio.enabled);
    }

    @Test
    void startWithASavedBeastResumesOnHome() {
        GdxTestHost.start();
        // The beast catalog is loaded by hand because this save is written before any game exists
        // to load it.
        ResourceLoader.loadAll();
        Beast beast = ResourceLoader.beasts.get("sproutling");
        PlayerData saved = new PlayerData();
        saved.addHatchedBeast(beast.id);
        saved.currentBeast = beast;
        saved.onboardingStage = 2;
        // save writes savegame.json into the host's local directory, and the create in startGame
        // then reads it back, which is why the game resumes with this beast on home.
        saved.save();
        assertTrue(new File(GdxTestHost.localDir(), "savegame.json").exists());

        BeastsGame game = startGame();

        assertInstanceOf(HomeScreen.class, game.getScreen());
        assertEquals(beast.id, game.playerData.currentBeast.id);
    }

    @Test
    void backFromEachScreenGoesWhereOnBackPressedSays() {
        GdxTestHost.start();
        BeastsGame game = startGame();
        Beast beast = ResourceLoader.beasts.get("sproutling");
        game.playerData.addHatchedBeast(beast.id);
        game.playerData.currentBeast = beast;
        game.playerData.onboardingStage = 7;

        // Pairs each screen factory with the screen class expected after back, in insertion order.
        // OnboardingScreen and HomeScreen map to their own class, so back from them is expected to
        // stay on a screen of that type.
        Map<Function<BeastsGame, BaseScreen>, Class<?>> backTo = new LinkedHashMap<>();
        backTo.put(EggIncubatorScreen::new, HomeScreen.class);
        backTo.put(g -> new BeastInfoScreen(g, beast), BeastCollectionScreen.class);
        backTo.put(CareScreen::new, BeastInfoScreen.class);
        backTo.put(ShopScreen::new, InventoryScreen.class);
        backTo.put(CreditsScreen::new, SettingsScreen.class);
        backTo.put(g -> new ExpeditionScreen(g, null), HomeScreen.class);
        backTo.put(HuntScreen::new, HomeScreen.class);
        backTo.put(OnboardingScreen::new, OnboardingScreen.class);
        backTo.put(HomeScreen::new, HomeScreen.class);

        for (Map.Entry<Function<BeastsGame, BaseScreen>, Class<?>> entry : backTo.entrySet()) {
            BaseScreen screen = entry.getKey().apply(game);
            game.setScreen(screen);
            // The first runPosted lets the screen finish showing before back is pressed. The
            // second runs the switch that goBack posted, so it takes effect before the assertion
            // reads getScreen.
            GdxTestHost.runPosted();

            // what the back key runs: the screen's back hook, which hands over to the game
            screen.goBack();
            GdxTestHost.runPosted();

            assertInstanceOf(entry.getValue(), game.getScreen(), "back from " + screen.getClass().getSimpleName());
        }
    }
}
