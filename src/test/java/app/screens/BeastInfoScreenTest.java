/*
 * Clicks the buttons on the beast info screen and checks the player data each one changes:
 * companion, favourite, team, held item, evolution and the signal walk into an expedition. Every
 * test starts with sproutling as the companion and the only team member. Buttons are found by the
 * exact localized text of their key.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class BeastInfoScreenTest {
    private BeastsGame game;
    private PlayerData data;

    @BeforeEach
    void setUp() {
        game = BeastsTestGame.start("sproutling");
        data = game.playerData;
    }

    private BeastInfoScreen info(String id) {
        return BeastsTestGame.open(game, new BeastInfoScreen(game, BeastsTestGame.beast(id)));
    }

    /**
     * The lookup matches the whole label text, so a changed string for a key makes the button
     * lookup fail, not the action.
     */
    private static void click(BeastInfoScreen screen, String key) {
        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.get(key)));
    }

    @Test
    void companionAndFavouriteButtonsMarkTheBeast() {
        data.addHatchedBeast("emberkit");
        BeastInfoScreen screen = info("emberkit");

        click(screen, "battle.info.set_companion");
        assertSame(BeastsTestGame.beast("emberkit"), data.currentBeast);
        // favorite adds emberkit to the favourites set, and the chip_favorite button removes it
        // again, leaving the set empty.
        click(screen, "battle.info.favorite");
        assertTrue(data.favoriteBeasts.contains("emberkit"));
        click(screen, "battle.info.chip_favorite");
        assertTrue(data.favoriteBeasts.isEmpty());
    }

    @Test
    void teamKeepsThreeAndDropsTheOldest() {
        for (String id : List.of("emberkit", "thornback", "cindermaw")) data.addHatchedBeast(id);
        // Setup left the team as sproutling, so the team is now sproutling, emberkit, thornback.
        // Adding cindermaw drops sproutling, the oldest, to keep three. The team chip then removes
        // cindermaw.
        data.activeTeam.addAll(List.of("emberkit", "thornback"));

        click(info("cindermaw"), "battle.info.add_team");

        assertEquals(List.of("emberkit", "thornback", "cindermaw"), data.activeTeam);
        click((BeastInfoScreen) game.getScreen(), "battle.info.chip_team");
        assertEquals(List.of("emberkit", "thornback"), data.activeTeam);
    }

    @Test
    void heldItemIsEquippedAndUnequipped() {
        // Clearing the inventory makes bond_charm the only item, so its picker button reads its
        // name plus two spaces, "×1", and the counts below are exact.
        data.inventory.clear();
        data.addItem("bond_charm", 1);
        BeastInfoScreen screen = info("sproutling");

        click(screen, "battle.info.give_item");
        GdxTestHost.click(GdxTestHost.button(screen.stage, ResourceLoader.items.get("bond_charm").displayName + "  \u00d71"));
        assertEquals("bond_charm", data.heldItem("sproutling"));
        assertEquals(0, data.inventory.getOrDefault("bond_charm", 0));

        // Equipping takes the charm out of the inventory (1 to 0), and unequipping puts it back (0
        // to 1).
        click(screen, "battle.info.held_item");
        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.format("battle.info.unequip", ResourceLoader.items.get("bond_charm").displayName)));
        assertNull(data.heldItem("sproutling"));
        assertEquals(1, data.inventory.get("bond_charm"));
    }

    @Test
    void evolveOpensTheEvolvedBeastsInfo() {
        // Level 16, bond 6 and 8 care hearts are expected to let sproutling evolve now. Evolving
        // adds thornback to the owned beasts and opens its info after the posted switch.
        data.beastLevels.put("sproutling", 16);
        data.beastBond.put("sproutling", 6);
        data.beastCareHearts.put("sproutling", 8);
        BeastInfoScreen screen = info("sproutling");

        click(screen, "battle.info.evolve_now");
        GdxTestHost.runPosted();

        BeastInfoScreen evolved = assertInstanceOf(BeastInfoScreen.class, game.getScreen());
        assertEquals("thornback", evolved.beast.id);
        assertTrue(data.ownedBeasts.contains("thornback"));
    }

    @Test
    void signalWalkOpensTheExpeditionForThisBeast() {
        data.addHatchedBeast("emberkit");
        // Signal walk makes emberkit the companion and opens the expedition screen.
        click(info("emberkit"), "battle.info.signal_walk");

        assertInstanceOf(ExpeditionScreen.class, game.getScreen());
        assertEquals("emberkit", data.currentBeast.id);
    }
}
