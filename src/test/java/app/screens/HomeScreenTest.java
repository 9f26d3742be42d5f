/*
 * Tests the home screen of a game whose companion is sproutling, with onboarding stage 7 set
 * before each test. It checks the portrait and name, and that every card, button and menu entry
 * opens its screen. It also checks that closing the menu stays home, that one stroke counts as one
 * pet, that the primary action follows the home state, and that a tap ends rest. Each check opens
 * a new HomeScreen through home(), and runPosted carries out posted screen switches before results
 * are read.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.ui.BaseScreen;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class HomeScreenTest {
    private BeastsGame game;
    private PlayerData data;

    @BeforeEach
    void setUp() {
        game = BeastsTestGame.start("sproutling");
        data = game.playerData;
        data.onboardingStage = 7;
    }

    private HomeScreen home() {
        return BeastsTestGame.open(game, new HomeScreen(game));
    }

    /**
     * Card titles are the upper-cased strings under meta.home.card., which cardWithLabel must find
     * on exactly one label.
     */
    private static String card(String id) {
        return Strings.upper(Strings.get("meta.home.card." + id));
    }

    @Test
    void startScreenIsTheHomeWithTheCompanion() {
        game.showStartScreen();

        HomeScreen home = assertInstanceOf(HomeScreen.class, game.getScreen());
        // The portrait path is the companion's image under beasts/, and some label must show its
        // display name.
        assertEquals("beasts/" + data.currentBeast.image, home.portrait.path);
        assertFalse(GdxTestHost.findAll(home.stage, Label.class,
                l -> data.currentBeast.displayName.contentEquals(l.getText())).isEmpty());
    }

    @Test
    void everyWayOutOpensItsScreen() {
        // emberkit is owned and on the team, so home shows a button named after it, and that
        // button opens beast info.
        data.addHatchedBeast("emberkit");
        data.activeTeam.add("emberkit");
        // Insertion order matters: the beasts menu entry comes last, and the check after the loop
        // reads the screen it opened, which must show sproutling.
        Map<Consumer<HomeScreen>, Class<? extends BaseScreen>> exits = new LinkedHashMap<>();
        exits.put(h -> GdxTestHost.click(GdxTestHost.button(h.stage, Strings.get("meta.home.info"))), BeastInfoScreen.class);
        exits.put(h -> GdxTestHost.click(GdxTestHost.button(h.stage, "Emberkit")), BeastInfoScreen.class);
        exits.put(h -> GdxTestHost.click(BeastsTestGame.cardWithLabel(h.stage, card("care"))), CareScreen.class);
        exits.put(h -> GdxTestHost.click(BeastsTestGame.cardWithLabel(h.stage, card("hunt"))), HuntScreen.class);
        exits.put(h -> GdxTestHost.click(BeastsTestGame.cardWithLabel(h.stage, card("missions"))), MissionsScreen.class);
        exits.put(h -> GdxTestHost.click(BeastsTestGame.cardWithLabel(h.stage, card("expedition"))), ExpeditionScreen.class);
        exits.put(h -> GdxTestHost.click(BeastsTestGame.cardWithLabel(h.stage, card("roster"))), RosterScreen.class);
        exits.put(h -> GdxTestHost.click(BeastsTestGame.cardWithLabel(h.stage, card("inventory"))), InventoryScreen.class);
        exits.put(h -> GdxTestHost.click(BeastsTestGame.cardWithLabel(h.stage, card("settings"))), SettingsScreen.class);
        exits.put(h -> menu(h, "meta.home.menu.help"), HelpScreen.class);
        exits.put(h -> menu(h, "meta.home.menu.versus"), MultiplayerConnectScreen.class);
        exits.put(h -> menu(h, "meta.home.menu.beasts"), BeastInfoScreen.class);

        for (Map.Entry<Consumer<HomeScreen>, Class<? extends BaseScreen>> exit : exits.entrySet()) {
            // Each exit gets a fresh home, since the previous click left home for another screen.
            HomeScreen home = home();
            exit.getKey().accept(home);
            GdxTestHost.runPosted();
            assertInstanceOf(exit.getValue(), game.getScreen());
        }
        assertSame(BeastsTestGame.beast("sproutling"), ((BeastInfoScreen) game.getScreen()).beast);
    }

    private static void menu(HomeScreen home, String entry) {
        // Menu entries are looked up only after the menu button is clicked, so the two clicks must
        // run in this order.
        GdxTestHost.click(GdxTestHost.button(home.stage, Strings.get("meta.home.menu")));
        GdxTestHost.click(GdxTestHost.button(home.stage, Strings.get(entry)));
    }

    @Test
    void closingTheMenuStaysHome() {
        HomeScreen home = home();
        GdxTestHost.click(GdxTestHost.button(home.stage, Strings.get("meta.home.menu")));
        GdxTestHost.click(GdxTestHost.button(home.stage, Strings.get("common.close")));
        GdxTestHost.runPosted();

        assertSame(home, game.getScreen());
        // A null pendingAction shows that closing the menu queued nothing to run.
        assertNull(home.pendingAction);
    }

    @Test
    void strokingTheCompanionPetsItOnce() {
        Beast beast = data.currentBeast;
        data.setNeeds(beast.id, 50, 50, 50);
        int pets = data.careActionCount(beast.id, PlayerData.CareAction.PET);
        HomeScreen home = home();
        // The pet listener sits on petArea's parent card, and select takes the first
        // PetTouchListener among that card's listeners.
        Actor card = home.petArea.getParent();
        PetTouchListener listener = (PetTouchListener) card.getListeners().select(PetTouchListener.class::isInstance).iterator().next();

        // One stroke: a press at x 100, ten drags in steps of 10 up to 200 on the same y, and a
        // release at 200. It is expected to count as one pet, not ten.
        listener.touchDown(touch(home.portrait, 100, 400), 0, 0, 0, 0);
        for (int step = 1; step <= 10; step++) listener.touchDragged(touch(home.portrait, 100 + step * 10, 400), 0, 0, 0);
        listener.touchUp(touch(home.portrait, 200, 400), 0, 0, 0, 0);

        // The pet raises fun from 50 to 60, plus 2 when PET is the beast's favourite care action,
        // so the expected value is 60 or 62.
        int favoriteBonus = data.favoriteCareAction(beast.id) == PlayerData.CareAction.PET ? 2 : 0;
        assertEquals(60 + favoriteBonus, data.companionFun(beast.id));
        assertEquals(pets + 1, data.careActionCount(beast.id, PlayerData.CareAction.PET));
    }

    /**
     * The event carries only a target and stage coordinates, because the tests call the listener
     * methods directly and skip stage hit testing.
     */
    private static InputEvent touch(Actor target, float x, float y) {
        InputEvent event = new InputEvent();
        event.setTarget(target);
        event.setStageX(x);
        event.setStageY(y);
        return event;
    }

    @Test
    void primaryActionFollowsTheState() {
        Map<Runnable, Class<? extends BaseScreen>> cases = new LinkedHashMap<>();
        // The cases build on each other in order. Stage 1 gives WELCOME and help. Stage 7 with a
        // team of three gives VERSUS and multiplayer. subList(1, 3).clear then removes emberkit
        // and thornback, leaving sproutling alone, which gives COMPANION and beast info.
        cases.put(() -> data.onboardingStage = 1, HelpScreen.class);
        cases.put(() -> { data.onboardingStage = 7; data.activeTeam.add("emberkit"); data.activeTeam.add("thornback"); },
                MultiplayerConnectScreen.class);
        cases.put(() -> data.activeTeam.subList(1, 3).clear(), BeastInfoScreen.class);
        // Both beasts become owned before any case runs, and the second case adds them to the
        // team.
        data.addHatchedBeast("emberkit");
        data.addHatchedBeast("thornback");

        HomeScreen.Section[] expected = {HomeScreen.Section.WELCOME, HomeScreen.Section.VERSUS, HomeScreen.Section.COMPANION};
        int index = 0;
        for (Map.Entry<Runnable, Class<? extends BaseScreen>> each : cases.entrySet()) {
            each.getKey().run();
            HomeScreen home = home();
            assertEquals(expected[index++], home.state);
            // The primary button's key is built from the state name in lower case, so VERSUS looks
            // up meta.home.primary.versus.
            GdxTestHost.click(GdxTestHost.button(home.stage, Strings.get("meta.home.primary." + home.state.name().toLowerCase())));
            GdxTestHost.runPosted();
            assertInstanceOf(each.getValue(), game.getScreen());
        }

        // Without a tracked rift to resume, the hunt opens.
        HomeScreen home = home();
        // home() showed the companion button for COMPANION before state was set to RIFT. Clicking
        // it is expected to act on RIFT, which opens the hunt when no rift is tracked.
        home.state = HomeScreen.Section.RIFT;
        GdxTestHost.click(GdxTestHost.button(home.stage, Strings.get("meta.home.primary.companion")));
        GdxTestHost.runPosted();
        assertInstanceOf(HuntScreen.class, game.getScreen());
    }

    @Test
    void restSleepsAndATapWakes() {
        Beast beast = data.currentBeast;
        // Energy starts at 40 so rest can raise it. The REST button is found by its KeyBuilder
        // label without upper-casing.
        data.setNeeds(beast.id, 80, 80, 40);
        HomeScreen home = home();
        GdxTestHost.click(GdxTestHost.button(home.stage, text.KeyBuilder.label("care.", "REST")));
        assertEquals(HomeScreen.Mode.REST, home.mode);
        assertTrue(home.sleepOverlay.isVisible());
        assertTrue(data.companionStamina(beast.id) > 40);

        Actor card = home.petArea.getParent();
        PetTouchListener listener = (PetTouchListener) card.getListeners().select(PetTouchListener.class::isInstance).iterator().next();
        // A press and release at one point with no drag is a tap, which ends rest: the mode
        // returns to PET and the sleep overlay is hidden.
        listener.touchDown(touch(home.portrait, 100, 400), 0, 0, 0, 0);
        listener.touchUp(touch(home.portrait, 100, 400), 0, 0, 0, 0);
        assertEquals(HomeScreen.Mode.PET, home.mode);
        assertFalse(home.sleepOverlay.isVisible());
    }
}
