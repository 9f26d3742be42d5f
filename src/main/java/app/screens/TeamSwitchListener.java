/*
 * Opens a team panel over the battle when the team button is clicked while enabled. Each beast in
 * the given PlayerState team becomes a row. A row holds optional art, the name, type and process
 * class, HP and stamina, and a swap button wired to SwapClickListener with the row's index. The
 * panel is placed in the table returned by createDim, and a cancel button is wired to
 * CloseClickListener. Each art actor is also added to the screen's beastViews list.
 */
package app.screens;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.battle.ProcessClassRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.multiplayer.BattleSnapshot;
import at.solmerel.bytebeasts.ui.BattleActor;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import text.KeyBuilder;
import text.Strings;

/** Opens the team panel from which the active beast can be swapped. */
public final class TeamSwitchListener extends ClickListener {
    public final BattleScreen battle;
    public final TextButton button;
    /**
     * The panel is built from this state object given at construction rather than one read from
     * the screen on click.
     */
    public final BattleSnapshot.PlayerState state;

    public TeamSwitchListener(BattleScreen battle, TextButton button, BattleSnapshot.PlayerState state) {
        this.battle = battle;
        this.button = button;
        this.state = state;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // A disabled team button still reaches this listener, so the check is needed to keep the
        // panel from opening.
        if (button.isDisabled()) return;
        BattleScreen battle = this.battle;
        Table dim = battle.createDim();
        Table panel = UiStyles.cardTable(battle.skin);
        Label head = UiStyles.titleLabel(battle.skin, Strings.get("mp.battle.team_link"));
        head.setAlignment(Align.center);
        panel.add(head).growX().center().row();
        Label hint = UiStyles.largeLabel(battle.skin, Strings.get("mp.battle.choose_beast"));
        hint.setAlignment(Align.center);
        panel.add(hint).growX().center().padTop(3f).padBottom(5f).row();
        // Index i serves both to compare against activeTeamIndex and as the slot handed to
        // SwapClickListener.
        for (int i = 0; i < state.team.size(); i++) {
            BattleSnapshot.BeastState beast = state.team.get(i);
            // An id missing from ResourceLoader.beasts gives a row with no art and no type line.
            // The name still comes from MultiplayerTeam.displayName.
            Beast data = ResourceLoader.beasts.get(beast.beastId);
            Table row = UiStyles.softCard(battle.skin);
            row.pad(8f);
            if (data != null) {
                String image = data.image;
                if (image != null) {
                    // Art is only shown when the image path is not blank.
                    int length = image.length();
                    int codePoint;
                    // The path is scanned by code point and stops at the first non-whitespace one.
                    // For example, "   " adds no art, while " a.png" does.
                    for (int offset = 0; offset < length; offset += Character.charCount(codePoint)) {
                        codePoint = image.codePointAt(offset);
                        if (!Character.isWhitespace(codePoint)) {
                            // The art uses data.image as stored, including any leading whitespace.
                            BattleActor art = new BattleActor(AlphanumericFieldFilter.concatStrings("beasts/", data.image), false);
                            art.setKnockedOut(beast.knockedOut);
                            battle.beastViews.add(art);
                            row.add(art).size(54f).padRight(7f);
                            // The break ensures at most one art actor per row.
                            break;
                        }
                    }
                }
            }
            Table info = new Table(battle.skin);
            Label name = new Label(MultiplayerTeam.displayName(beast.beastId), battle.skin, "bb-body");
            name.setFontScale(0.8f);
            name.setEllipsis(true);
            info.add(name).growX().left().minWidth(0f).row();
            if (data != null) {
                Label meta = UiStyles.mutedLabel(battle.skin, KeyBuilder.label("type.", data.type)
                        + " · " + KeyBuilder.label("process.", ProcessClassRules.of(data)));
                meta.setFontScale(0.72f);
                meta.setEllipsis(true);
                info.add(meta).growX().left().minWidth(0f).padTop(2f).row();
            }
            Label stats = UiStyles.mutedLabel(battle.skin,
                    Strings.format("mp.battle.hp_sp", beast.hp, beast.maxHp, beast.stamina));
            stats.setFontScale(0.72f);
            info.add(stats).growX().left().padTop(2f).row();
            row.add(info).growX().left().minWidth(0f);
            boolean active = i == state.activeTeamIndex;
            // Active takes priority over knocked out. A beast that is both shows the active label
            // with a ghost button.
            String label = Strings.upper(active ? Strings.get("mp.battle.active")
                    : beast.knockedOut ? Strings.get("mp.battle.ko") : Strings.get("mp.battle.swap_short"));
            TextButton swap = active ? UiStyles.ghostButton(battle.skin, label)
                    : UiStyles.secondaryButton(battle.skin, label);
            // Disabled when knocked out, active, or while a command is pending. This is read once
            // when the panel opens.
            swap.setDisabled(beast.knockedOut || active || battle.commandPending);
            swap.getLabel().setFontScale(0.72f);
            UiStyles.fitButtonLabel(swap, 84f);
            swap.addListener(new SwapClickListener(battle, swap, i));
            row.add(swap).width(84f).height(44f).padLeft(6f);
            // Rows have a fixed height of 76 whether or not art or the type line is present.
            panel.add(row).growX().height(76f).padTop(6f).row();
        }
        TextButton cancel = UiStyles.ghostButton(battle.skin, Strings.upper(Strings.get("common.cancel")));
        cancel.addListener(new CloseClickListener(battle));
        panel.add(cancel).growX().height(46f).padTop(9f).row();
        dim.add(panel).width(340f).center();
    }
}
