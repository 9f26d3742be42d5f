package at.solmerel.bytebeasts.ui;

import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.world.RiftEncounter;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.List;

import app.context.BeastsGame;

import app.screens.BeastInfoScreen;
import app.screens.HuntScreen;
import app.screens.LoadoutScreen;
import app.screens.OptionClickListener;
import app.screens.RosterScreen;

import text.Strings;

/**
 * Handles clicks for dialogs on several screens, where op picks the action and self and owner are
 * cast to what that op needs. Ops 0 and 1 and the default act only when the click target is the
 * layer Table itself, so taps inside a card on the dim layer do not close it. Op 5 builds the
 * move-replacement popup. Its layer uses op 6 (the default) to close on outside taps, its slot
 * buttons use OptionClickListener, and its cancel button uses ActionClickListener op 4.
 */
public final class DialogClickListener extends ClickListener {

    public final Object self;
    public final Object owner;
    public final int op;

    public DialogClickListener(BaseScreen self, Object owner, int op) {
        this.op = op;
        this.self = self;
        this.owner = owner;
    }

    /**
     * The layer goes into owner and the task into self, the reverse of the parameter order, so op
     * 0's casts match.
     */
    public DialogClickListener(Table layer, GameActionTask task) {
        this.op = 0;
        this.owner = layer;
        this.self = task;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        switch (op) {
            case 0: {
                Table layer = (Table) owner;
                // The target is the actor the click hit. A tap on any child of the layer has that
                // child as target and returns here.
                if (event.getTarget() != layer) {
                    return;
                }
                GameActionTask cb = (GameActionTask) self;
                cb.run();
                break;
            }

            case 1: {
                Table layer = (Table) owner;
                if (event.getTarget() != layer) {
                    return;
                }
                ((BeastInfoScreen) self).detachContent();
                break;
            }

            case 2: {
                Item item = (Item) owner;
                BeastInfoScreen screen = (BeastInfoScreen) self;
                // Only when equipHeldItem returns true is the data saved and the screen rebuilt; a
                // refused equip leaves save and view unchanged.
                if (screen.game.playerData.equipHeldItem(screen.beast.id, item.id)) {
                    screen.game.playerData.save();
                    BeastInfoScreen.rebuild(screen);
                }
                break;
            }

            case 3: {
                Beast beast = (Beast) owner;
                RosterScreen screen = (RosterScreen) self;
                BeastsGame game = screen.game;
                game.setScreen(new BeastInfoScreen(game, beast));
                break;
            }

            case 4: {
                RiftEncounter encounter = (RiftEncounter) owner;
                ((HuntScreen) self).startScan(encounter, true);
                break;
            }

            case 5: {
                MoveDefinition newMove = (MoveDefinition) owner;
                LoadoutScreen screen = (LoadoutScreen) self;
                // Any open popup is cleared first, so only one loadout layer sits on the stage.
                screen.clearPopup();
                Skin skin = screen.skin;
                Table layer = new Table(skin);
                layer.setFillParent(true);
                layer.setBackground("bb-dim");
                layer.setTouchable(Touchable.enabled);
                // Op 6 has no case and reaches the default, so a tap on the dim area itself clears
                // the popup.
                layer.addListener(new DialogClickListener(screen, layer, 6));
                Table card = UiStyles.cardTable(skin);
                // With the card touchable, taps on its empty space target the card, not the layer,
                // and do not close the popup.
                card.setTouchable(Touchable.enabled);
                Label title = new Label(Strings.format("battle.loadout.pick_title", newMove.displayName()), skin, "bb-strong");
                title.setWrap(true);
                title.setAlignment(Align.center);
                title.setFontScale(0.9f);
                card.add(title).width(280f).center().row();
                List<String> held = screen.game.playerData.movesFor(screen.beast);
                // There are always four slot buttons, and slots past the held list read as empty.
                // With two held moves, buttons 3 and 4 show the empty text, numbered from 1 via
                // slot + 1.
                for (int slot = 0; slot < 4; slot++) {
                    String current = slot < held.size()
                            ? BattleRules.move(held.get(slot), screen.beast.type).displayName()
                            : Strings.get("battle.loadout.empty");
                    TextButton slotButton = UiStyles.secondaryButton(skin, Strings.format("battle.loadout.slot_line", slot + 1, current));
                    slotButton.getLabel().setFontScale(0.84f);
                    UiStyles.fitButtonLabel(slotButton, 280f);
                    // The listener gets the new move and the 0-based slot index.
                    slotButton.addListener(new OptionClickListener(screen, newMove, slot, 0));
                    card.add(slotButton).growX().height(50f).padTop(6f).row();
                }
                Actor cancel = UiStyles.ghostButton(skin, Strings.get("common.cancel"));
                // ActionClickListener op 4 reaches its default case and clears this popup.
                cancel.addListener(new ActionClickListener(4, screen));
                card.add(cancel).growX().height(48f).padTop(10f).row();
                layer.add(card).width(310f).center();
                screen.loadoutPanel = layer;
                screen.stage.addActor(layer);
                break;
            }

            default:
                Table layer = (Table) owner;
                if (event.getTarget() != layer) {
                    return;
                }
                ((LoadoutScreen) self).clearPopup();
                break;
        }
    }

}
