/*
 * Checks ShopScreen buying: a buy button is found by its price text, cheap items are bought at
 * once, items priced 50 bytes or more need a confirm first, and too few bytes give a refusal toast
 * naming the shortfall. Each test starts with an empty inventory and exactly 100 bytes.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.PlayerData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class ShopScreenTest {
    private BeastsGame game;
    private PlayerData data;
    private ShopScreen shop;

    @BeforeEach
    void setUp() {
        game = ItemsTestGame.start(new ItemsTestGame.StepPlatform());
        data = game.playerData;
        // Empty inventory and 100 bytes make every count and balance below exact.
        data.inventory.clear();
        data.bytes = 100;
        shop = new ShopScreen(game);
        game.setScreen(shop);
    }

    /**
     * Buy buttons show the price in the bytes format, so the price alone selects the item.
     */
    private void clickBuy(int price) {
        GdxTestHost.click(GdxTestHost.button(shop.stage, Strings.format("common.bytes", price)));
    }

    @Test
    void buyingBelowTheConfirmLineSpendsBytesAndAddsTheItem() {
        clickBuy(8);

        // 100 minus the price 8 leaves 92.
        assertEquals(92, data.bytes);
        assertEquals(1, data.inventory.get("healing_berry"));
        assertEquals(1, PlayerData.load().inventory.get("healing_berry"));
        assertNotNull(ItemsTestGame.toast(shop.stage));
    }

    @Test
    void buyingAt50OrMoreBuysOnlyAfterTheConfirm() {
        clickBuy(60);
        // At 60, above the confirm line, the first click only opens the confirm and spends
        // nothing.
        assertEquals(100, data.bytes);

        GdxTestHost.click(GdxTestHost.button(shop.stage, Strings.upper(Strings.get("meta.shop.buy"))));

        // 100 minus 60 leaves 40 once the confirm's buy button is clicked.
        assertEquals(40, data.bytes);
        assertEquals(1, data.inventory.get("hp_plus"));
    }

    @Test
    void tooFewBytesAreRefused() {
        data.bytes = 5;

        clickBuy(8);

        assertEquals(5, data.bytes);
        assertEquals(0, data.inventory.getOrDefault("healing_berry", 0));
        // The toast names the shortfall: price 8 minus the 5 bytes held is 3.
        assertEquals(Strings.format("meta.shop.not_enough", 3), ItemsTestGame.toast(shop.stage));
    }
}
