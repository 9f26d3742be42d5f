/*
 * Handles taps on a beast info screen. Each instance is bound to one screen and one action code,
 * and clicked dispatches on that code. It either moves to another screen, changes the player's
 * saved data and rebuilds the screen, or builds the held-item dialog. Cases 1, 4 and 5 all follow
 * the same order: change playerData, save, then rebuild, so the redrawn screen reads the stored
 * state. The dialog attaches new instances of this class with codes 1 and 2 to its own buttons, so
 * its unequip and close buttons route back through this same switch.
 */
package app.screens;

import app.context.BeastsGame;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.DialogClickListener;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.List;

import text.Strings;

/**
 * One listener for several beast info buttons, chosen by action: 0 signal walk, 1 unequip, 2
 * detach, 3 clamp scroll, 4 favorite, 5 team, 6 held item dialog, 7 care, 8 training, any other
 * loadout.
 */
public final class BeastInfoButtonListener extends ClickListener {
    // Fields
    public final int action;
    /**
     * Screen whose game, beast, skin, stage and content root every action reads or changes.
     */
    public final BeastInfoScreen screen;

    // Methods
    public BeastInfoButtonListener(BeastInfoScreen screen, int action) {
        super();
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // Caches the field in a local. The later cases still read screen.game and screen.beast
        // each time, so a rebuild in between is seen.
        BeastInfoScreen screen = this.screen;
        switch (action) {
            // Written first but only taken when no numbered case matches, for example action 9 or
            // -1, which open the loadout screen for the shown beast.
            default:
                BeastsGame game = screen.game;
                Beast beast = screen.beast;
                game.setScreen(new LoadoutScreen(game, beast));
                return;
            case 0:
                // Walk, care and training call makeCurrent before replacing the screen. The
                // loadout branch does not.
                BeastInfoScreen.makeCurrent(screen);
                game = screen.game;
                game.setScreen(new ExpeditionScreen(game, null));
                return;
            case 1:
                screen.game.playerData.unequipHeldItem(screen.beast.id);
                screen.game.playerData.save();
                BeastInfoScreen.rebuild(screen);
                return;
            case 2:
                screen.detachContent();
                return;
            case 3:
                screen.clampScroll();
                return;
            case 4:
                // Toggles membership with one call: remove returns false only when the id was
                // absent, and only then is it added.
                if (!screen.game.playerData.favoriteBeasts.remove(screen.beast.id)) {
                    screen.game.playerData.favoriteBeasts.add(screen.beast.id);
                }

                screen.game.playerData.save();
                BeastInfoScreen.rebuild(screen);
                return;
            case 5:
                // Toggles team membership like favorites, but adding keeps the team at most three
                // ids. For example, [a, b, c] plus d removes index 0 and gives [b, c, d].
                if (!screen.game.playerData.activeTeam.remove(screen.beast.id)) {
                    if (screen.game.playerData.activeTeam.size() >= 3) {
                        // Index 0 is the oldest member added, since new ids are always appended at
                        // the end.
                        screen.game.playerData.activeTeam.remove(0);
                    }

                    screen.game.playerData.activeTeam.add(screen.beast.id);
                }

                screen.game.playerData.save();
                BeastInfoScreen.rebuild(screen);
                return;
            case 6:
                // Clears the current content before the overlay is added, so the dialog does not
                // stack on top of an earlier one.
                screen.detachContent();
                // The fill-parent, touchable dim layer receives taps outside the modal, and a
                // DialogClickListener with code 1 is attached to it.
                Table dim = new Table(screen.skin);
                dim.setFillParent(true);
                dim.setBackground("bb-dim");
                dim.setTouchable(Touchable.enabled);
                dim.center();
                ClickListener dismissBackground = new DialogClickListener(screen, dim, 1);
                dim.addListener(dismissBackground);
                Table modal = UiStyles.cardTable(screen.skin);
                // Making the card itself touchable keeps taps on its padding from counting as taps
                // on the dim layer behind it.
                modal.setTouchable(Touchable.enabled);
                modal.pad(14);
                Label title = UiStyles.displayLabel(screen.skin, Strings.get("battle.info.held_title"));
                title.setFontScale(0.96F);
                modal.add(title).growX().left().row();
                Label hint = UiStyles.mutedLabel(screen.skin, Strings.format("battle.info.held_hint", screen.beast.displayName));
                hint.setWrap(true);
                hint.setFontScale(0.80F);
                modal.add(hint).width(286).left().padTop(5).row();
                Table items = new Table(screen.skin);
                items.top();
                // A null id means nothing is equipped, and then no unequip row is shown.
                String held = screen.game.playerData.heldItem(screen.beast.id);
                if (held != null) {
                    Item heldItem = ResourceLoader.items.get(held);
                    // Falls back to the raw id when the item table has no entry for it, so the
                    // button still has a label.
                    String label = heldItem == null ? held : heldItem.displayName;
                    TextButton unequip = UiStyles.primaryButton(screen.skin, Strings.format("battle.info.unequip", label));
                    unequip.getLabel().setFontScale(0.80F);
                    UiStyles.fitButtonLabel(unequip, 286);
                    unequip.addListener(new BeastInfoButtonListener(screen, 1));
                    items.add(unequip).growX().height(46).padBottom(6).row();
                }
                // Lists only holdable items the inventory counts above zero. A missing inventory
                // entry counts as 0, and null entries in the item table are skipped.
                List<Item> owned = new ArrayList<>();
                for (Item candidate : ResourceLoader.items.values()) {
                    if (candidate == null || !candidate.holdable) continue;
                    if (screen.game.playerData.inventory.getOrDefault(candidate.id, 0) > 0) owned.add(candidate);
                }
                // Sorts by display name ignoring case, so the list order does not depend on the
                // item table's iteration order.
                owned.sort(new ItemNameComparator());
                for (Item item : owned) {
                    // Shows the owned count after the name, for example "Berry  ×3".
                    String row = item.displayName + "  ×" + screen.game.playerData.inventory.getOrDefault(item.id, 0);
                    TextButton equip = UiStyles.ghostButton(screen.skin, row);
                    equip.getLabel().setFontScale(0.80F);
                    UiStyles.fitButtonLabel(equip, 286);
                    // Each equip row hands its Item to a DialogClickListener with code 2. What
                    // happens on tap is decided there, not in this switch.
                    equip.addListener(new DialogClickListener(screen, item, 2));
                    items.add(equip).growX().height(46).padBottom(5).row();
                }
                // The empty hint appears only when there is neither a held item nor any owned
                // holdable item.
                if (owned.isEmpty() && held == null) {
                    Label empty = UiStyles.mutedLabel(screen.skin, Strings.get("battle.info.held_empty"));
                    empty.setFontScale(0.80F);
                    items.add(empty).growX().left().padTop(8).row();
                }
                // The list sits in a fixed 292 by 250 scroll pane, so a long inventory scrolls
                // instead of pushing the close button off screen.
                modal.add(UiStyles.wrapScrollPane(items, screen.skin)).width(292).height(250).padTop(10).row();
                Actor close = UiStyles.ghostButton(screen.skin, Strings.get("common.close"));
                close.addListener(new BeastInfoButtonListener(screen, 2));
                modal.add(close).growX().height(46).padTop(8).row();
                dim.add(modal).width(324);
                // Records the overlay as the screen's content root before adding it to the stage,
                // so later detachContent calls can reach it.
                screen.contentRoot = dim;
                screen.stage.addActor(dim);
                return;
            case 7:
                BeastInfoScreen.makeCurrent(screen);
                game = screen.game;
                game.setScreen(new CareScreen(game));
                return;
            case 8:
                BeastInfoScreen.makeCurrent(screen);
                game = screen.game;
                game.setScreen(new TrainingScreen(game));
        }
    }

}
