/*
 * Opens the care screen with sproutling at 40 in each need and one food item in the inventory. It
 * then clicks each care action button in turn. Each click must change the readout that action
 * affects, and the new text must start with the matching value from player data.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.KeyBuilder;
import text.Strings;

class CareScreenTest {
    @Test
    void eachCareActionChangesItsReadout() {
        BeastsGame game = BeastsTestGame.start("sproutling");
        PlayerData data = game.playerData;
        String id = data.currentBeast.id;
        Item food = ResourceLoader.items.values().stream().filter(Item::isFood).findFirst().orElseThrow();
        data.addItem(food.id, 1);
        data.setNeeds(id, 40, 40, 40);
        CareScreen screen = BeastsTestGame.open(game, new CareScreen(game));

        // Needs readouts: 0 fullness, 1 mood, 2 energy.
        int[] watched = {0, 2, 1, 1};
        PlayerData.CareAction[] actions = {PlayerData.CareAction.FEED, PlayerData.CareAction.REST,
                PlayerData.CareAction.PET, PlayerData.CareAction.PLAY};
        for (int i = 0; i < actions.length; i++) {
            String before = screen.needLabels[watched[i]].getText().toString();
            GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.upper(KeyBuilder.label("care.", actions[i].name()))));
            // The values are listed in needLabels index order (hunger, fun, stamina), so
            // watched[i] picks the value for the same readout.
            int[] values = {data.companionHunger(id), data.companionFun(id), data.companionStamina(id)};
            String after = screen.needLabels[watched[i]].getText().toString();
            assertTrue(!before.equals(after), actions[i] + " left its readout unchanged");
            assertTrue(after.startsWith(values[watched[i]] + "% "), after);
        }
        assertEquals(1, data.careActionCount(id, PlayerData.CareAction.FEED));
    }
}
