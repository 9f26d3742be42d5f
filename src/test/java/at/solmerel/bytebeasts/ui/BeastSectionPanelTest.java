/*
 * Checks that tapping the section tabs takes the game from the inventory screen to the roster,
 * hunt and inventory screens in turn, and that no transition stays pending afterwards.
 */
package at.solmerel.bytebeasts.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import app.context.BeastsGame;
import app.screens.HuntScreen;
import app.screens.InventoryScreen;
import app.screens.RosterScreen;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.List;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class BeastSectionPanelTest {

    private static void tapTab(BeastsGame game, String key) {
        BaseScreen screen = (BaseScreen) game.getScreen();
        String text = Strings.upper(Strings.get(key));
        // Matches labels whose text equals the localized key as upper-cased by Strings.upper. If
        // several labels match, the last one found in the depth-first walk is used, and the click
        // goes to its parent.
        List<Label> labels = GdxTestHost.findAll(screen.stage, Label.class, l -> text.contentEquals(l.getText()));
        GdxTestHost.click(labels.get(labels.size() - 1).getParent());
        // The host's loop never runs, so any task the click posts runs only here, before the test
        // reads getScreen.
        GdxTestHost.runPosted();
    }

    @Test
    void tabsSwitchSectionsOneAfterAnother() {
        GdxTestHost.start();
        DemoWorldPlatform.reset();
        BeastsGame game = new BeastsGame();
        game.create();
        game.playerData.addHatchedBeast("sproutling");
        game.playerData.currentBeast = ResourceLoader.beasts.get("sproutling");
        game.setScreen(new InventoryScreen(game));

        tapTab(game, "meta.section.beasts");
        assertInstanceOf(RosterScreen.class, game.getScreen());
        tapTab(game, "meta.section.hunt");
        assertInstanceOf(HuntScreen.class, game.getScreen());
        tapTab(game, "meta.section.pack");
        assertInstanceOf(InventoryScreen.class, game.getScreen());
        // every tab navigation went through runOnceOnMainThread, whose flag the posted task clears
        assertFalse(game.transitionPending);
    }
}
