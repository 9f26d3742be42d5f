/*
 * Builds the move loadout screen for one beast: a card listing the equipped moves in slot order,
 * then a card of every known move, each with a button that reflects whether and where it is
 * equipped. The constructor falls back to the player's current beast, and build leaves for the
 * start screen when there is still none. The loadoutPanel field is shared by build, goBack and
 * clearPopup, so the back action closes an open popup before it leaves the screen. Equipping
 * through OptionClickListener mode 0 clears the stage and calls build again, so this screen
 * redraws by rebuilding from scratch.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.DialogClickListener;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.android.UiActionTask;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class LoadoutScreen extends BaseScreen {
    public final Beast beast;
    public Table loadoutPanel;

    public LoadoutScreen(BeastsGame game, Beast beast) {
        super(game);
        // A null argument falls back to the player's current beast, which can itself be null;
        // build checks for that before it reads the beast.
        this.beast = beast != null ? beast : game.playerData.currentBeast;
    }

    @Override
    public void build() {
        Beast beast = this.beast;
        // With no beast from either source there is nothing to list, so the screen hands off to
        // the start screen and adds no actors.
        if (beast == null) {
            game.showStartScreen();
            return;
        }
        // build also runs again after an equip, so any popup reference from an earlier build is
        // dropped here; goBack then leaves the screen instead of trying to close a popup that was
        // cleared with the stage.
        loadoutPanel = null;
        // Root panel anchored at the top
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f)
                .padBottom(14f);
        stage.addActor(root);

        root.add(UiStyles.navigationHeader(Strings.format("battle.loadout.eyebrow", beast.displayName), Strings.get("battle.loadout.title"), 1.10f, skin, new UiActionTask(2, this))).growX().row();

        // Scrollable content
        Table content = new Table(skin);
        content.top();

        // Equipped battle moves shown at the top
        Table active = UiStyles.cardTable(skin);
        Label activeTitle = new Label(Strings.get("battle.loadout.equipped"), skin, "bb-accent-text");
        activeTitle.setFontScale(0.80f);
        active.add(activeTitle).growX().left().row();

        // Hint text
        Label helper = UiStyles.mutedLabel(skin, Strings.get("battle.loadout.hint"));
        helper.setWrap(true);
        helper.setFontScale(0.80f);
        active.add(helper).growX().left().padTop(3f).row();

        // movesFor returns the equipped names in slot order, so the index is the slot and is shown
        // one-based, e.g. index 0 shows the badge "1".
        List<String> equipped = game.playerData.movesFor(beast);
        for (int i = 0; i < equipped.size(); i++) {
            MoveDefinition move = BattleRules.move(equipped.get(i), beast.type);
            Table row = UiStyles.softCard(skin);

            // Slot number badge
            Label slot = new Label(String.valueOf(i + 1), skin, "bb-accent-text");
            slot.setFontScale(0.90f);
            Table names = new Table(skin);
            Label nm = new Label(move.displayName(), skin, "bb-strong");
            nm.setFontScale(0.86f);
            nm.setEllipsis(true);
            Label summary = UiStyles.mutedLabel(skin, moveSummary(move));
            summary.setFontScale(0.80f);
            summary.setEllipsis(true);
            names.add(nm).growX().left().minWidth(0f).row();
            names.add(summary).growX().left().minWidth(0f).padTop(2f).row();
            row.add(slot).width(26f).left();
            row.add(names).growX().left().minWidth(0f);
            // Marker for slots without a saved move
            if (!game.playerData.isMoveSlotSaved(beast, i)) {
                row.add(UiStyles.chip(Strings.get("battle.loadout.auto"), skin, false)).right().padLeft(6f);
            }
            AlphanumericFieldFilter.addGrowX(active, row, 6f);
        }
        content.add(active).growX().padTop(12f).row();

        // Known moves with equip buttons
        Table available = UiStyles.cardTable(skin);
        Label availableTitle = new Label(Strings.get("battle.loadout.known"), skin, "bb-accent-text");
        availableTitle.setFontScale(0.80f);
        available.add(availableTitle).growX().left().row();
        // The insertion order of the LinkedHashSet puts the beast's own moves first, followed by
        // any default moves of its type not already present, and each name appears once; e.g.
        // moves [A, B] and defaults [B, C] list A, B, C.
        Set<String> known = new LinkedHashSet<>();
        if (beast.moves != null) {
            known.addAll(beast.moves);
        }
        for (String move : BattleRules.defaultMoves(beast.type)) {
            known.add(move);
        }
        // indexOf gives the slot of the first match, or -1 when the move is not equipped; that
        // choice picks the button style below.
        List<String> current = game.playerData.movesFor(beast);
        for (String name : known) {
            int equippedAt = current.indexOf(name);
            MoveDefinition move = BattleRules.move(name, beast.type);
            Table row = UiStyles.softCard(skin);
            Table info = new Table(skin);
            Label nm = new Label(move.displayName(), skin, "bb-strong");
            nm.setFontScale(0.86f);
            nm.setWrap(true);
            Label description = UiStyles.mutedLabel(skin, move.displayDescription());
            description.setWrap(true);
            description.setFontScale(0.80f);
            Label details = new Label(moveSummary(move), skin, "bb-accent-text");
            details.setWrap(true);
            details.setFontScale(0.80f);
            info.add(nm).growX().left().row();
            info.add(description).growX().left().padTop(3f).row();
            info.add(details).growX().left().padTop(4f).row();
            // The status line is added only when the move has a non-blank status.
            if (move.status != null && !move.status.isBlank()) {
                Label statusInfo = UiStyles.mutedLabel(skin, BattleRules.statusSummary(move.status));
                statusInfo.setWrap(true);
                statusInfo.setFontScale(0.80f);
                info.add(statusInfo).growX().left().padTop(3f).row();
            }
            row.add(info).growX().left().padRight(8f);
            // An equipped move gets a primary button labelled with its one-based slot (equippedAt
            // 2 shows slot 3); any other move gets a ghost button with the equip text.
            TextButton equip = equippedAt >= 0 ? UiStyles.primaryButton(skin, Strings.format("battle.loadout.slot_short", equippedAt + 1)) : UiStyles.ghostButton(skin, Strings.get("battle.loadout.equip"));
            equip.getLabel().setFontScale(0.80f);
            // The label is fitted to 84, the same width the button cell is given below.
            UiStyles.fitButtonLabel(equip, 84f);
            equip.addListener(new DialogClickListener(this, move, 5));
            row.add(equip).width(84f).height(48f).right();
            available.add(row).growX().padTop(7f).row();
        }
        content.add(available).growX().padTop(12f).padBottom(14f).row();
        root.add(UiStyles.wrapScrollPane(content, skin)).grow().row();
    }

    @Override
    public void goBack() {
        // An open popup is closed first, so a second back action is needed to return to the beast
        // info screen for this beast.
        if (loadoutPanel != null) {
            clearPopup();
        } else {
            game.setScreen(new BeastInfoScreen(game, beast));
        }
    }

    /**
     * Works when no popup is open and always leaves the field null, so repeated calls do nothing
     * further.
     */
    public void clearPopup() {
        if (loadoutPanel != null) {
            loadoutPanel.remove();
        }
        loadoutPanel = null;
    }

    /**
     * Joins four parts with " · ": the type label, the role label, the power and the stamina cost.
     * Both lists use it, so the equipped rows and the known rows describe a move the same way.
     */
    public static String moveSummary(MoveDefinition move) {
        return KeyBuilder.label("type.", move.type) + " · " + KeyBuilder.label("role.", move.role.name()) + " · " + Strings.format("battle.move.power_short", move.power) + " · " + Strings.format("battle.move.sp", move.staminaCost);
    }
}
