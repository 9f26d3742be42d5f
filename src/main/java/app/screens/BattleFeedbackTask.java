/*
 * Plays one step of a rift battle's turn feedback on a RiftBattleScreen, chosen by the kind number
 * given at construction. Any kind other than 0 to 5 is the entry step for the player's attack; it
 * animates the strike and, after a short delay on the screen's stage, queues kind 1 to apply the
 * damage. Kind 3 can chain to kind 4 on a backfire, or to a UiTask of kind 3 when the companion
 * takes damage. Every step reads the same TurnResult and writes shared screen state such as
 * wildHp, battleOver, resultShown and the log label. When reduce motion is on, the delays and
 * animation times are shortened.
 */
package app.screens;

import at.solmerel.bytebeasts.battle.BattleEngine;
import at.solmerel.bytebeasts.battle.MoveDefinition;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;

/**
 * Deferred battle feedback for the rift battle screen, selected by {@code kind}:
 * showing the turn's outcome, applying the player's hit to the wild beast, status
 * ticks, the wild's counter-attack (skip, fizzle, backfire or hit), backfire damage,
 * a failed bind, and the player's attack. Stages chain into each other through
 * delayed {@code Actions.run(...)} calls.
 */
public final class BattleFeedbackTask implements Runnable {
    /** Which feedback stage this task represents. */
    public final int kind;

    /**
     * Screen whose HP fields, portraits, labels and stage every step reads and changes.
     */
    public final RiftBattleScreen battle;

    /**
     * Resolved turn that all steps for one turn share; no step changes it.
     */
    public final BattleEngine.TurnResult result;

    /**
     * @param screen the battle screen the feedback runs against
     * @param r the resolved turn result the stage reports on
     * @param stage which feedback stage to run
     */
    public BattleFeedbackTask(RiftBattleScreen screen, BattleEngine.TurnResult r, int stage) {
        this.kind = stage;
        this.battle = screen;
        this.result = r;
    }

    /**
     * Each run does only the work for its own kind, and a run may queue one later task. Running
     * the same kind twice applies its HP change twice.
     */
    @Override
    public final void run() {
    // Local aliases only; every case reads these two instead of the fields.
    RiftBattleScreen s = battle;
    BattleEngine.TurnResult r = result;
    switch (kind) {
        case 0 -> { // show the turn's outcome
            // Once battleOver is set, later kind-0 runs do nothing: no HUD refresh, no log text
            // and no outcome handling.
            if (!s.battleOver) {
                s.refreshHud();
                s.logLabel.setText(r.message);
                switch (r.outcome) {
                    case WON -> {
                        s.winBattle();
                    }
                    case LOST -> {
                        // Setting battleOver before the lock, save and popup means a second LOST
                        // run for the same turn cannot lock the rift again or open a second popup.
                        if (!s.battleOver) {
                            s.battleOver = true;
                            BeastsGame game = s.game;
                            // The rift is locked with 600000, and the notice below shows the same
                            // value divided by 60000, so it reads 10.
                            game.playerData.lockRift(s.rift.id(), 600000L);
                            // Saving right after the lock stores the lock with the player data.
                            game.playerData.save();
                            s.refreshButtons();
                            game.audio.playCue(AudioCues.AudioCue.KO, game.playerData.soundEnabled);
                            // loss popup: title, text, lockout notice, tip and a button back to the hunt
                            Skin skin = s.skin;
                            Table card = UiStyles.cardTable(skin);
                            Label title = UiStyles.displayLabel(skin, Strings.get("battle.ui.loss_title"));
                            title.setFontScale(1.05f);
                            title.setAlignment(Align.center);
                            card.add(title).growX().center().row();
                            Label body = new Label(Strings.format("battle.ui.loss_text", s.playerBeast.displayName),
                                    skin, "bb-body");
                            body.setFontScale(0.86f);
                            body.setWrap(true);
                            body.setAlignment(Align.center);
                            card.add(body).width(296f).center().padTop(8f).row();
                            Label lockout = new Label(Strings.format("battle.ui.lockout", 600000L / 60000), skin,
                                    "bb-accent-text");
                            lockout.setColor(UiStyles.AMBER);
                            lockout.setFontScale(0.86f);
                            lockout.setWrap(true);
                            lockout.setAlignment(Align.center);
                            card.add(lockout).width(296f).center().padTop(8f).row();
                            Label tip = UiStyles.mutedLabel(skin, Strings.get("battle.ui.loss_tip"));
                            tip.setFontScale(0.8f);
                            tip.setWrap(true);
                            tip.setAlignment(Align.center);
                            card.add(tip).width(296f).center().padTop(8f).row();
                            TextButton back = UiStyles.primaryButton(skin, Strings.get("battle.ui.back_to_hunt"));
                            UiStyles.fitButtonLabel(back, 300f);
                            back.addListener(new BattleActionListener(s, 0));
                            card.add(back).growX().height(54f).padTop(12f).row();
                            Actor popup = s.showOverlay(card, false);
                            // The popup starts fully transparent so fadeIn runs from 0 to full
                            // opacity over 0.25s; with reduce motion it is shown at once at full
                            // opacity and no fade is added.
                            popup.getColor().a = s.isReduceMotion() ? 1f : 0f;
                            if (!s.isReduceMotion()) {
                                popup.addAction(Actions.fadeIn(0.25f));
                            }
                        }
                    }
                    case ESCAPED -> {
                        s.escapeBattle();
                    }
                    default -> {
                        // An outcome that is not WON, LOST or ESCAPED means the battle goes on:
                        // resultShown is cleared before refreshButtons, so the buttons are rebuilt
                        // with the flag already off.
                        s.resultShown = false;
                        s.refreshButtons();
                    }
                }
            }
        }
        case 1 -> { // apply the player's hit to the wild beast
            // wildHp itself can go below zero, but the bar gets the clamped value: wildHp 12 and
            // damage 20 leave wildHp at -8 and the bar at 0.
            s.wildHp -= r.wildDamage;
            s.updateWildHp(Math.max(0, s.wildHp));
            s.showDamageNumber(s.wildPortrait, r.wildDamage, r.critical);
            // Only these two effectiveness strings add a label; any other value shows nothing
            // extra.
            if ("ATTRIBUTE +".equals(r.effectiveness)) {
                s.showFloatingText(s.wildPortrait, Strings.get("battle.eff.super"), UiStyles.AMBER, 0.84f, 26f);
            } else if ("RESISTED".equals(r.effectiveness)) {
                s.showFloatingText(s.wildPortrait, Strings.get("battle.eff.resisted"), UiStyles.TEXT_MUTED, 0.82f, 26f);
            }
            // Guard, field and status labels use rising heights (44f, 44f, 62f) above the
            // portrait; guard and field share 44f.
            if (r.enemyGuarded) {
                s.showFloatingText(s.wildPortrait, Strings.get("battle.ui.float_guarded"), UiStyles.HIGHLIGHT, 0.8f, 44f);
            }
            if (r.fieldBoost) {
                s.showFloatingText(s.wildPortrait, Strings.get("battle.ui.float_field"),
                        UiStyles.typeColor(s.rift.definition.type), 0.8f, 44f);
            }
            if (!r.appliedStatus.isEmpty()) {
                String statusShort = KeyBuilder.label("status.", r.appliedStatus);
                // Empty replacedStatus with statusRefreshed shows the refreshed text, and without
                // it the upper-cased status label. A non-empty replacedStatus shows the new and
                // the old status labels in the replaced text.
                String statusMessage = r.replacedStatus.isEmpty()
                        ? (r.statusRefreshed ? Strings.format("battle.ui.float_status_refreshed", statusShort)
                                : Strings.upper(statusShort))
                        : Strings.format("battle.ui.float_status_replaced", statusShort,
                                KeyBuilder.label("status.", r.replacedStatus));
                s.showFloatingText(s.wildPortrait, statusMessage, UiStyles.CORAL,
                        0.82f, 62f);
            }
            // The Bitshield cue is left out here because UiTask's counter-hit branch shows it over
            // the player portrait.
            if (!r.passiveCue.isEmpty() && !"Bitshield".equals(r.passiveCue)) {
                s.showCenterPopup(Strings.format("battle.ui.passive", KeyBuilder.passiveName(r.passiveCue)),
                        UiStyles.HIGHLIGHT, 0.82f);
            }
            s.showMoveEffect(r.move, s.wildPortrait);
            s.playHitFeedback(r.wildDamage, r.critical);
        }
        case 2 -> { // status tick damage on the wild beast
            // Unlike kinds 1 and 4, the tick passes wildHp to the bar without clamping it at zero.
            s.wildHp -= r.statusTickDamage;
            s.updateWildHp(s.wildHp);
            s.showFloatingText(s.wildPortrait, Strings.format("battle.ui.float_tick",
                    KeyBuilder.label("status.", r.statusTickStatus), r.statusTickDamage), UiStyles.CORAL, 0.8f, 30f);
        }
        // Entry step, reached by any kind that is not 0 to 5. It starts the lunge, then queues
        // kind 1 so the damage lands after the arc begins.
        default -> { // player: log it, lunge the player beast, strike the wild
            s.logLabel.setText(Strings
                    .format(r.critical ? "battle.msg.hit_crit" : "battle.msg.hit", r.move.displayName(), r.wildDamage));
            // The arc lasts 0.34s, or 0.16s with reduce motion.
            s.showAttackArc(r.move, s.playerPortrait, s.wildPortrait, s.isReduceMotion() ? 0.16f : 0.34f, 1.35f);
            s.playerPortrait.setMood(BeastPortrait.Mood.ATTACKING);
            s.wildPortrait.setMood(BeastPortrait.Mood.BEING_ATTACKED);
            // brief scale flash on the struck beast
            s.wildPortrait.addAction(Actions.sequence(Actions.delay(s.isReduceMotion() ? 0.02f : 0.16f),
                    Actions.scaleTo(0.92f, 0.92f, 0.06f), Actions.scaleTo(1f, 1f, 0.1f)));
            // Queued on the stage rather than on a portrait, so kind 1 runs after 0.18s (0.04s
            // with reduce motion) whatever actions the portraits have.
            SequenceAction followUp = Actions.sequence(Actions.delay(s.isReduceMotion() ? 0.04f : 0.18f),
                    Actions.run(new BattleFeedbackTask(s, r, 1)));
            s.stage.addAction(followUp);
        }
        case 3 -> { // wild: arc the counter-strike, chain to the resolution
            MoveDefinition enemyMove = r.enemyMove;
            // With no enemy move or no player portrait this step does nothing, and no later step
            // is queued.
            if (enemyMove != null && s.playerPortrait != null) {
                String status = r.enemyStatusEffect;
                // SKIPPED gives no arc and no attack mood; the wild only gets a label and the log
                // changes.
                if ("SKIPPED".equals(status)) {
                    // the wild skips its counter-strike
                    s.showFloatingText(s.wildPortrait, Strings.get("battle.ui.float_skipped"), UiStyles.CORAL, 0.82f,
                            30f);
                    s.logLabel.setText(Strings.get("battle.msg.enemy_skipped"));
                } else {
                    s.logLabel
                            .setText(Strings.format("battle.ui.log_enemy_uses", s.wildBeast.displayName, enemyMove.displayName()));
                    s.showAttackArc(enemyMove, s.wildPortrait, s.playerPortrait, s.isReduceMotion() ? 0.14f : 0.3f, 1.2f);
                    s.wildPortrait.setMood(BeastPortrait.Mood.ATTACKING);
                    // A fizzled move still draws the arc and sets the attack mood, but it deals no
                    // damage and queues nothing.
                    if ("FIZZLED".equals(status)) {
                        // the wild's move fizzles
                        s.showFloatingText(s.playerPortrait, Strings.get("battle.ui.float_fizzled"), UiStyles.CORAL,
                                0.82f, 26f);
                    } else if ("BACKFIRE".equals(status)) {
                        SequenceAction followUp = Actions.sequence(
                                Actions.delay(s.isReduceMotion() ? 0.04f : 0.16f), Actions
                                        .run(new BattleFeedbackTask(s, r, 4)));
                        s.stage.addAction(followUp);
                    } else {
                        // For a normal counter, a GUARD-role move adds the guard label over the
                        // wild beast, whether or not damage follows.
                        if (enemyMove.role == MoveDefinition.Role.GUARD) {
                            s.showFloatingText(s.wildPortrait, Strings.get("battle.ui.float_enemy_guard"),
                                    UiStyles.HIGHLIGHT, 0.8f, 46f);
                        }
                        // The shake and the UiTask are only queued when companionDamage is above
                        // zero. UiTask kind 3 falls to its default branch, which subtracts the
                        // damage from playerHp.
                        if (r.companionDamage > 0) {
                            s.playerPortrait.setMood(BeastPortrait.Mood.BEING_ATTACKED);
                            // brief shake on the struck companion
                            s.playerPortrait.addAction(Actions.sequence(
                                    Actions.delay(s.isReduceMotion() ? 0.02f : 0.12f), Actions.moveBy(-5f, 0f, 0.05f),
                                    Actions.moveBy(5f, 0f, 0.08f)));
                            SequenceAction followUp = Actions.sequence(
                                    Actions.delay(s.isReduceMotion() ? 0.04f : 0.14f),
                                    Actions.run(new UiTask(s, r, enemyMove, 3)));
                            s.stage.addAction(followUp);
                        }
                    }
                }
            }
        }
        case 4 -> { // the wild's move harms itself
            // Backfire damage is clamped on the bar like a player hit: wildHp 5 and backfire 9
            // leave wildHp at -4 and the bar at 0.
            s.wildHp -= r.backfireDamage;
            s.updateWildHp(Math.max(0, s.wildHp));
            s.showFloatingText(s.wildPortrait, Strings.format("battle.ui.float_backfire", r.backfireDamage), UiStyles.CORAL,
                    0.82f, 30f);
        }
        case 5 -> { // a failed bind: re-flash the shock + report the miss
            s.playRiftShock();
            // bindChance is a fraction shown as a rounded percent: 0.375 becomes 38.
            s.logLabel.setText(Strings.format("battle.msg.bind_failed", Math.round(r.bindChance * 100), r.bindsLeft));
            // The regain is always added to wildHp and the bar is refreshed, but the floating
            // label only shows for a regain above zero.
            s.wildHp += r.integrityRegained;
            s.updateWildHp(s.wildHp);
            if (r.integrityRegained > 0) {
                s.showFloatingText(s.wildPortrait, Strings.format("battle.ui.float_regain", r.integrityRegained),
                        UiStyles.AMBER, 0.8f, 26f);
            }
        }
    }
    }
}
