package app.actions;

import app.screens.ShopScreen;
import at.solmerel.bytebeasts.model.Item;

/**
 * Deferred shop purchase, handed to the confirm dialog for prices of 50 bytes or more. Kind 2 is
 * the shop purchase; the buy happens only when the dialog's confirm runs this task.
 */
public final class ShopPurchaseAction implements Runnable {
    public final int kind;
    public final ShopScreen screen;
    public final Item item;
    public final int price;

    public ShopPurchaseAction(ShopScreen screen, Item item, int price, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.item = item;
        this.price = price;
    }

    @Override
    public final void run() {
        // purchase checks the balance again, so bytes spent while the dialog was open are refused.
        screen.purchase(item, price);
    }
}
