/*
 * Drives the inventory screen's item actions through its buttons and checks the resulting player
 * data: feeding, evolving with a catalyst, selling with and without a confirm, and the give, shop
 * and incubator buttons. Each test starts from a fresh game with an empty inventory, puts in only
 * the items it needs, and then opens a new screen so that the buttons reflect that inventory.
 * Buttons are found by their localized text, uppercased where the screen shows it that way.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.manager.EvolutionQuest;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class InventoryScreenTest {
    private BeastsGame game;
    private PlayerData data;

    @BeforeEach
    void setUp() {
        game = ItemsTestGame.start(new ItemsTestGame.StepPlatform());
        data = game.playerData;
        // Emptying the inventory makes each test's item counts exact, such as 2 food going down to
        // 1.
        data.inventory.clear();
    }

    private InventoryScreen open() {
        InventoryScreen screen = new InventoryScreen(game);
        game.setScreen(screen);
        return screen;
    }

    /**
     * Takes the first loaded item that passes the test; orElseThrow stops the test if the item
     * data has none.
     */
    private static Item item(java.util.function.Predicate<Item> test) {
        return ResourceLoader.items.values().stream().filter(test).findFirst().orElseThrow();
    }

    @Test
    void feedingUsesOneFoodAndToasts() {
        Item food = item(Item::isFood);
        // The companion's needs are set before the screen is built, so the feed button is there
        // when the screen opens.
        data.setNeeds(data.currentBeast.id, 10, 50, 50);
        data.inventory.put(food.id, 2);
        InventoryScreen screen = open();

        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.upper(Strings.get("meta.inv.action.feed"))));

        // Two foods were put in, so one feed leaves exactly 1.
        assertEquals(1, data.inventory.get(food.id));
        assertNotNull(ItemsTestGame.toast(screen.stage));
    }

    @Test
    void evolveWithCatalystEvolvesTheCompanion() {
        // Only a beast that has both a catalyst item and a next stage can show the evolve action.
        Beast beast = ResourceLoader.beasts.values().stream()
                .filter(b -> EvolutionQuest.requiredItem(b) != null && b.evolution.next != null).findFirst().orElseThrow();
        String catalyst = EvolutionQuest.requiredItem(beast);
        data.addHatchedBeast(beast.id);
        data.currentBeast = beast;
        // Level, bond and care hearts are set along with the catalyst, so the evolve action goes
        // ahead rather than being refused.
        data.beastLevels.put(beast.id, 50);
        data.beastBond.put(beast.id, 24);
        data.beastCareHearts.put(beast.id, 24);
        data.inventory.put(catalyst, 1);
        InventoryScreen screen = open();

        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.upper(Strings.get("meta.inv.action.evolve"))));

        // The current companion is replaced by one of the beast's listed next stages.
        assertTrue(beast.evolution.next.contains(data.currentBeast.id));
        assertEquals(0, data.inventory.getOrDefault(catalyst, 0));
        assertEquals(Strings.get("meta.inv.evolved"), ItemsTestGame.toast(screen.stage));
    }

    @Test
    void giveShopAndIncubatorButtonsOpenTheirScreens() {
        // A holdable item that is not consumable puts a give action on its row.
        data.inventory.put(item(i -> i.holdable && !i.isConsumable()).id, 1);
        InventoryScreen screen = open();
        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.upper(Strings.get("meta.inv.action.give"))));
        // Each button posts its screen change, so the posted work runs before the check; open()
        // then builds a fresh inventory screen for the next button.
        GdxTestHost.runPosted();
        assertInstanceOf(BeastInfoScreen.class, game.getScreen());

        screen = open();
        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.upper(Strings.get("meta.inv.shop"))));
        GdxTestHost.runPosted();
        assertInstanceOf(ShopScreen.class, game.getScreen());

        screen = open();
        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.upper(Strings.get("meta.menu.incubator"))));
        GdxTestHost.runPosted();
        assertInstanceOf(EggIncubatorScreen.class, game.getScreen());
    }

    @Test
    void sellingRemovesTheItemAndPays() {
        Item cheap = item(i -> i.isSellOnly() && i.sellValue < 50);
        data.inventory.put(cheap.id, 1);
        int bytes = data.bytes;
        InventoryScreen screen = open();

        // The sell button shows the formatted text with the price, not uppercased, so it is
        // matched as formatted.
        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.format("meta.inv.action.sell", cheap.sellValue)));

        assertEquals(0, data.inventory.getOrDefault(cheap.id, 0));
        assertEquals(bytes + cheap.sellValue, data.bytes);
        // Loading the save again shows that the payment was written out, not only held in memory.
        assertEquals(bytes + cheap.sellValue, PlayerData.load().bytes);
    }

    @Test
    void sellingAt50OrMoreWaitsForTheConfirm() {
        Item dear = item(i -> i.isSellOnly() && i.sellValue >= 50);
        data.inventory.put(dear.id, 1);
        int bytes = data.bytes;
        InventoryScreen screen = open();

        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.format("meta.inv.action.sell", dear.sellValue)));
        // At a price of 50 or more, the first click only opens a confirm, so the item is still
        // held.
        assertEquals(1, data.inventory.get(dear.id));
        // The dialog's uppercased sell button comes after the screen's own buttons, so the last
        // match is the confirm.
        ItemsTestGame.clickLast(screen.stage, Strings.upper(Strings.format("meta.inv.action.sell", dear.sellValue)));

        assertEquals(0, data.inventory.getOrDefault(dear.id, 0));
        assertEquals(bytes + dear.sellValue, data.bytes);
        assertNotNull(ItemsTestGame.toast(screen.stage));
    }
}
