/*
 * Handles a scene2d click according to an integer mode, casting owner, source and value to
 * whatever that mode needs. Mode 1 starts an expedition for a chosen beast and switches to a new
 * ExpeditionScreen. Mode 0 removes a table once and then runs a callback. Mode 2 starts a rift
 * scan on a HuntScreen. Any other mode uses a consumable item on the current beast and reports the
 * result as a toast.
 */
package at.solmerel.bytebeasts.ui;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ExpeditionDefinition;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.world.RiftEncounter;
import app.context.BeastsGame;
import app.screens.ExpeditionScreen;
import app.screens.InventoryScreen;
import app.screens.HuntScreen;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class ClickAction extends ClickListener {
    public final int mode;
    // What owner, source and value hold depends on the mode.
    public final Object owner;
    public final Object source;
    public final Object value;

    /**
     * Casts in clicked() require the owner to be an ExpeditionScreen for mode 1, a HuntScreen for
     * mode 2 and an InventoryScreen otherwise.
     */
    public ClickAction(BaseScreen screen, Object source, Object value, int mode) {
        this.mode = mode;
        this.owner = screen;
        this.source = source;
        this.value = value;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        switch (mode) {
            case 1 -> {
                Beast beast = (Beast) this.source;
                // A null beast means none was picked, so the click does nothing and no permission
                // is requested.
                if (beast == null) return;
                BaseScreen screen = (ExpeditionScreen) this.owner;
                BeastsGame game = screen.game;
                // Step permission is requested only when it is missing, and the expedition start
                // is attempted in the same click whatever that request leads to.
                if (!game.worldService.platform().hasStepPermission())
                    game.worldService.platform().requestStepPermission();
                // The screen changes only when startExpedition returns true.
                if (game.playerData.startExpedition(((ExpeditionDefinition) this.value).id, beast.id))
                    game.setScreen(new ExpeditionScreen(game, null));
            }
            case 0 -> {
                boolean[] fired = (boolean[]) source;
                // The shared one-element flag lets the removal and callback happen once, even when
                // the click repeats or several listeners share the same array.
                if (!fired[0]) {
                    fired[0] = true;
                    ((Table) value).remove();
                    Runnable onDone = (Runnable) owner;
                    if (onDone != null) onDone.run();
                }
            }
            case 2 -> {
                if (!((TextButton) source).isDisabled()) ((HuntScreen) owner).startScan((RiftEncounter) value, true);
            }
            default -> {
                InventoryScreen screen = (InventoryScreen) owner;
                // Clicks on a disabled button, or clicks the inventory screen refuses, are
                // ignored.
                if (!((TextButton) source).isDisabled() && InventoryScreen.isClickAllowed(screen)) {
                    PlayerData pd = screen.game.playerData;
                    PlayerData.CareResult result = pd.useConsumable(((Item) value).id, pd.currentBeast);
                    // The inventory is rebuilt only after a successful use, but the toast appears
                    // either way.
                    if (result.success) screen.rebuild();
                    // On success with a non-empty reaction, the message and the reaction are
                    // joined with a newline. Otherwise only the message is shown.
                    String toastMessage = result.success && !result.needsReaction().isEmpty()
                            ? AlphanumericFieldFilter.appendStrings(result.message(), "\n", result.needsReaction())
                            : result.message();
                    UiStyles.showToast(screen.stage, screen.skin, toastMessage);
                }
            }
        }
    }

    /**
     * Mode 0 constructor: source holds the shared flag, value the table to remove, and owner the
     * optional callback.
     */
    public ClickAction(boolean[] fired, Table player, Runnable onDone) {
        this.mode = 0;
        this.source = fired;
        this.value = player;
        this.owner = onDone;
    }
}
