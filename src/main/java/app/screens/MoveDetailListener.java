/*
 * Click listener for a battle move button that tells a tap from a long press by the time between
 * touchDown and clicked. The press time is kept in a one-element array. A short press uses the
 * move through the screen's engine, but only when the button is enabled and it is the player's
 * turn. A longer press opens an overlay with the move's damage range, stamina cost, matchup, field
 * modifier and status chance, unless the battle is over or another panel is pending.
 */
package app.screens;

import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.battle.ProcessClassRules;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.ui.TypeEffectiveness;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public final class MoveDetailListener extends ClickListener {
    public final RiftBattleScreen battleScreen;
    /**
     * Holds the press timestamp in a one-element array; touchDown writes it and clicked reads it.
     */
    public final long[] pressTime;
    public final MoveDefinition move;
    public final int moveIndex;
    public final Button moveButton;

    public MoveDetailListener(RiftBattleScreen battleScreen, long[] pressTime, MoveDefinition move, int moveIndex, Button moveButton) {
        this.battleScreen = battleScreen;
        this.pressTime = pressTime;
        this.move = move;
        this.moveIndex = moveIndex;
        this.moveButton = moveButton;
    }

    @Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        pressTime[0] = System.currentTimeMillis();
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        long duration = System.currentTimeMillis() - pressTime[0];
        // A press held under 430 ms counts as a tap: 200 ms uses the move, while 600 ms opens the
        // details.
        if (duration < 430L) {
            if (!moveButton.isDisabled() && battleScreen.isPlayerTurn()) {
                battleScreen.engine.wildHp();
                battleScreen.playTurnResult(battleScreen.engine.useMove(moveIndex));
            }
        } else {
            // Skips the overlay once the battle has ended or while another panel is still shown.
            if (battleScreen.battleOver || battleScreen.pendingPanel != null) return;
            Skin skin = battleScreen.skin;
            Table overlay = UiStyles.cardTable(skin);

            Label category = UiStyles.titleLabel(skin,
                    KeyBuilder.label("type.", move.type) + " \u00b7 "
                            + KeyBuilder.label("role.", move.role.name()));
            category.setFontScale(0.80f);
            category.setAlignment(Align.center);
            overlay.add(category).growX().center().row();

            Label title = UiStyles.displayLabel(skin, move.displayName());
            title.setAlignment(Align.center);
            title.setFontScale(0.98f);
            title.setWrap(true);
            overlay.add(title).width(300f).center().padTop(3f).row();

            // The engine supplies the damage range, and the first two entries are shown as its
            // minimum and maximum.
            int[] range = battleScreen.engine.damageRange(moveIndex);
            float multiplier = TypeEffectiveness.getEffectiveness(
                    battleScreen.playerBeast, move, battleScreen.wildBeast);
            Table chips = new Table(skin);
            chips.add(UiStyles.chip(Strings.format("battle.move.damage_chip", range[0], range[1]), skin, false)).padRight(4f);
            chips.add(UiStyles.chip(Strings.format("battle.move.sp", move.staminaCost), skin, false)).padRight(4f);
            chips.add(UiStyles.chip(TypeEffectiveness.describeEffectiveness(multiplier), skin,
                    TypeEffectiveness.isSuperEffective(multiplier)));
            overlay.add(chips).growX().center().padTop(8f).row();

            Label blurb = UiStyles.mutedLabel(skin, move.displayDescription() == null ? "" : move.displayDescription());
            blurb.setWrap(true); blurb.setAlignment(Align.center); blurb.setFontScale(0.80f);
            overlay.add(blurb).width(300f).center().padTop(9f).row();

            Beast playerBeast = battleScreen.playerBeast;
            Beast enemy = battleScreen.wildBeast;
            String riftType = battleScreen.rift.definition.type;
            float fieldBoost = BattleRules.fieldPowerModifier(move, riftType);
            // The status chance adds the base chance, the field modifier and a class bonus (zero
            // without a player beast), capped at 0.95. For example, 0.6 + 0.2 + 0.3 = 1.1 is shown
            // as 95%.
            float status = Math.min(.95f, move.statusChance + BattleRules.fieldStatusModifier(move, riftType)
                    + (playerBeast == null ? 0f : ProcessClassRules.statusBonus(playerBeast, move)));
            StringBuilder factors = new StringBuilder();
            factors
                    .append(Strings.format("battle.detail.power", move.power)).append('\n')
                    .append(Strings.format("battle.detail.cost", move.staminaCost)).append('\n')
                    .append(Strings.format("battle.detail.role", KeyBuilder.label("role.", move.role.name()))).append('\n')
                    .append(Strings.format("battle.detail.matchup", TypeEffectiveness.describeEffectiveness(
                            TypeEffectiveness.getEffectiveness(playerBeast, move, enemy))));
            // Only a boost above 1.05 is itemised, so 1.25 reads as 25%. Anything at or below
            // 1.05, penalties included, shows the neutral field text.
            if (fieldBoost > 1.05f) {
                factors.append('\n').append(Strings.format("battle.detail.field_boost",
                        Math.round((fieldBoost - 1f) * 100f)));
            } else factors.append('\n').append(Strings.get("battle.detail.field_neutral"));
            // Status lines appear only for a move with a non-blank status and a positive chance;
            // the summary is appended only when it is not empty.
            if (!isBlank(move.status) && status > 0f) {
                factors.append('\n').append(Strings.format("battle.detail.status",
                        KeyBuilder.label("status.", move.status), Math.round(status * 100f)));
                String effect = BattleRules.statusSummary(move.status);
                if (!effect.isEmpty()) factors.append('\n').append(effect);
            }
            Label resultPreview = new Label(factors.toString(), skin, "bb-body");
            resultPreview.setFontScale(0.80f);
            resultPreview.setWrap(true);
            overlay.add(resultPreview).width(300f).left().padTop(10f).row();
            Label costExplanation = UiStyles.mutedLabel(skin, Strings.get("battle.ui.sp_explainer"));
            costExplanation.setWrap(true);
            costExplanation.setFontScale(0.80f);
            overlay.add(costExplanation).width(300f).left().padTop(8f).row();
            TextButton back = UiStyles.primaryButton(skin, Strings.get("battle.ui.back_to_battle"));
            UiStyles.fitButtonLabel(back, 300f);
            // The back button sends code 3 to BattleActionListener.
            back.addListener(new app.screens.BattleActionListener(battleScreen, 3));
            overlay.add(back).growX().height(50f).padTop(12f).row();
            battleScreen.showOverlay(overlay, true);
        }
    }

    /**
     * Returns true for null, empty or all-whitespace text, stepping by code points.
     */
    private static boolean isBlank(String value) {
        if (value == null) {
            return true;
        }
        int length = value.length();
        int codePoint;
        for (int index = 0; index < length; index += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }
}
