/*
 * Plays the egg incubator through two hatches. The first is free and leads into onboarding and
 * then beast info. A later one costs 150 bytes and sits behind a confirm. playHatch advances the
 * stage in 0.05 s steps until the animation ends or another screen is shown, then runs posted
 * work. PlayerData.load rereads the save to check what was written.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Egg;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;

import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class EggIncubatorScreenTest {

    private static BeastsGame startGame() {
        GdxTestHost.start();
        DemoWorldPlatform.reset();
        BeastsGame game = new BeastsGame();
        game.create();
        return game;
    }

    /** Lets the hatch animation play until the screen leaves the hatching state or gives up the stage. */
    private static void playHatch(BeastsGame game, EggIncubatorScreen screen) {
        // At most 60 frames of 0.05 s, or three seconds of stage time, so a hatch that never ends
        // stops the loop instead of hanging. The screen check stops acting on a stage the game has
        // left.
        for (int frame = 0; frame < 60 && screen.hatching && game.getScreen() == screen; frame++) {
            screen.stage.act(0.05f);
        }
        GdxTestHost.runPosted();
    }

    @Test
    void firstHatchGivesTheBeastSavesAndOnboardingStartOpensItsInfo() {
        BeastsGame game = startGame();
        EggIncubatorScreen incubator = (EggIncubatorScreen) game.getScreen();
        // Next moves the selection from egg 0 to egg 1. The expected beast comes from seedBeast
        // before hatching so the save can be compared with it.
        GdxTestHost.click(GdxTestHost.button(incubator.stage, Strings.upper(Strings.get("meta.egg.next"))));
        assertEquals(1, incubator.selectedIndex);
        Egg egg = incubator.eggs.get(1);
        Beast expected = PlayerData.seedBeast(egg);

        GdxTestHost.click(GdxTestHost.button(incubator.stage, Strings.upper(Strings.get("meta.egg.hatch"))));
        assertTrue(incubator.hatching);
        playHatch(game, incubator);

        // The first hatch hands over to onboarding and saves the new beast as companion, owned
        // beast and first team member, at onboarding stage 1.
        OnboardingScreen onboarding = assertInstanceOf(OnboardingScreen.class, game.getScreen());
        PlayerData saved = PlayerData.load();
        assertEquals(expected.id, saved.currentBeast.id);
        assertTrue(saved.ownedBeasts.contains(expected.id));
        assertEquals(expected.id, saved.activeTeam.get(0));
        assertEquals(1, saved.onboardingStage);

        // Go raises the saved onboarding stage to 2 and opens info for the same Beast object as
        // the companion.
        GdxTestHost.click(GdxTestHost.button(onboarding.stage, Strings.upper(Strings.get("meta.onboarding.go"))));
        GdxTestHost.runPosted();

        BeastInfoScreen info = assertInstanceOf(BeastInfoScreen.class, game.getScreen());
        assertSame(game.playerData.currentBeast, info.beast);
        assertEquals(2, PlayerData.load().onboardingStage);
    }

    @Test
    void laterHatchIsRefusedWithoutTheBytesAndCostsThemAfterTheConfirm() {
        BeastsGame game = startGame();
        PlayerData data = game.playerData;
        // Picks the first egg with a seed beast and makes that beast the owned companion, so this
        // is not a first run. All eggs are unlocked so the selected egg is hatchable.
        Egg owned = ResourceLoader.eggs.values().stream().filter(e -> PlayerData.seedBeast(e) != null).findFirst().orElseThrow();
        data.addHatchedBeast(PlayerData.seedBeast(owned).id);
        data.currentBeast = PlayerData.seedBeast(owned);
        for (Egg egg : ResourceLoader.eggs.values()) data.unlockedEggs.add(egg.id);
        data.bytes = 149;
        int ownedBefore = data.ownedBeasts.size();

        EggIncubatorScreen incubator = new EggIncubatorScreen(game);
        game.setScreen(incubator);
        Egg egg = incubator.eggs.get(incubator.selectedIndex);
        Beast seed = PlayerData.seedBeast(egg);
        assertTrue(data.seedHatchable(egg));

        // 149 bytes: the button asks for the bytes and a click opens no confirm
        TextButton need = GdxTestHost.button(incubator.stage, Strings.upper(Strings.format("meta.egg.button.need", 150)));
        assertTrue(need.isDisabled());
        GdxTestHost.click(need);
        // No incubate confirm appears after the disabled button is clicked, and neither the owned
        // beasts nor the bytes change.
        assertTrue(GdxTestHost.findAll(incubator.stage, TextButton.class,
                b -> Strings.upper(Strings.get("meta.egg.incubate")).contentEquals(b.getText())).isEmpty());
        assertFalse(incubator.hatching);
        assertEquals(ownedBefore, data.ownedBeasts.size());
        assertEquals(149, data.bytes);

        // 200 bytes: the confirm spends 150 and the egg hatches into a new team member
        data.bytes = 200;
        // refreshView is needed before the lookup, because the button text must change from asking
        // for bytes to offering the incubation at 150.
        incubator.refreshView();
        GdxTestHost.click(GdxTestHost.button(incubator.stage, Strings.upper(Strings.format("meta.egg.button.incubate", 150))));
        GdxTestHost.click(GdxTestHost.button(incubator.stage, Strings.upper(Strings.get("meta.egg.incubate"))));
        // The confirm takes the cost at once, 200 − 150 = 50, before the animation has played.
        assertEquals(50, data.bytes);
        playHatch(game, incubator);

        // Unlike the first hatch, this one stays on the incubator, marks it hatched, saves the new
        // beast and keeps the old companion.
        assertSame(incubator, game.getScreen());
        assertTrue(incubator.hatched);
        assertTrue(PlayerData.load().ownedBeasts.contains(seed.id));
        assertEquals(PlayerData.seedBeast(owned).id, data.currentBeast.id);

        // Done posts the switch to home, which runPosted carries out.
        GdxTestHost.click(GdxTestHost.button(incubator.stage, Strings.upper(Strings.get("common.done"))));
        GdxTestHost.runPosted();
        assertInstanceOf(HomeScreen.class, game.getScreen());
    }
}
