/*
 * Handles the evolve and sell buttons on inventory item cards, choosing the action by kind: 0
 * means evolve and any other value means sell. Both actions first pass the screen's shared 350 ms
 * click debounce. Evolving asks EvolutionManager to use the item. On success it saves player data,
 * rebuilds the screen and shows a toast; on failure it shows only a toast.
 */
package app.screens;

import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.manager.EvolutionManager;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.ui.UiStyles;

import app.context.BeastsGame;

import text.Strings;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class ItemActionListener extends ClickListener {
    public final int kind;
    public final InventoryScreen screen;
    public final Item item;

    public ItemActionListener(InventoryScreen screen, Item item, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.item = item;
    }
    @Override
    public final void clicked(InputEvent event, float x, float y) {

        Item item = this.item;
        InventoryScreen screen = this.screen;
        switch (kind) {
            case 0:
                if (InventoryScreen.isClickAllowed(screen)) {
                    String itemId = item.id;
                    BeastsGame game = screen.game;
                    if (EvolutionManager.tryEvolutionWithItem(game, itemId)) {
                        game.playerData.save();
                        screen.rebuild();
                        // The toast is added after rebuild because rebuild clears the stage, which
                        // would remove a toast added earlier.
                        UiStyles.showToast(screen.stage, screen.skin, Strings.get("meta.inv.evolved"));
                    } else {
                        UiStyles.showToast(screen.stage, screen.skin, Strings.get("meta.inv.cannot_evolve"));
                    }
                }
                break;
            default:
                if (InventoryScreen.isClickAllowed(screen)) {
                    // The task is built up front so the same instance can either run now or wait
                    // for the confirm dialog.
                    GameActionTask sell = new GameActionTask(screen, item, 7);
                    // Items worth 50 or more need confirmation through a dialog that runs the task
                    // only when confirmed. Example: an item worth 49 runs the task at once, while
                    // one worth 50 opens the dialog.
                    if (item.sellValue >= 50) {
                        String question = Strings.format("meta.inv.sell_confirm", item.displayName, item.sellValue);
                        String confirm = Strings.upper(Strings.format("meta.inv.action.sell", item.sellValue));
                        UiStyles.showDialog(screen.stage, screen.skin, question, null, confirm, false, sell);
                    } else {
                        sell.run();
                    }
                }
                break;
        }
    }
}
