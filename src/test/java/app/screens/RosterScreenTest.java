/*
 * Checks the roster screen's two exits through real clicks: a beast's card opens BeastInfoScreen
 * for that beast, and the archive button opens BeastCollectionScreen. The game starts with
 * sproutling as companion plus a hatched emberkit, so the roster has two cards.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.ui.DialogClickListener;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class RosterScreenTest {
    @Test
    void aCardOpensItsInfoAndTheArchiveOpensTheCollection() {
        BeastsGame game = BeastsTestGame.start("sproutling");
        game.playerData.addHatchedBeast("emberkit");
        RosterScreen roster = BeastsTestGame.open(game, new RosterScreen(game, game::showStartScreen));

        // The companion's card comes first, then the others by name.
        GdxTestHost.click(BeastsTestGame.withListener(roster.stage, DialogClickListener.class).get(1));
        // Index 1 is the second card, emberkit, because the companion's card is placed first.
        assertEquals("emberkit", assertInstanceOf(BeastInfoScreen.class, game.getScreen()).beast.id);

        // The card click replaced the roster, so a fresh roster is opened before the archive
        // check.
        roster = BeastsTestGame.open(game, new RosterScreen(game, game::showStartScreen));
        GdxTestHost.click(GdxTestHost.button(roster.stage, Strings.get("battle.roster.open_archive")));
        assertInstanceOf(BeastCollectionScreen.class, game.getScreen());
    }
}
