/*
 * Plays what the screen shows when a hit lands on one battle actor. Unless the actor is KO, it
 * gets a recoil and tint flash. A growing, fading effect actor appears at the hit position, and
 * float texts show the damage, effectiveness, field boost, status and KO. The stage shakes, and a
 * sound and a vibration may follow. Every flag it reads comes from the snapshot's lastEvent
 * fields. The effect actor is listed in the screen's effectViews until its own ActorRemoveTask
 * takes it out again.
 */
package app.screens;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.android.UiActionTask;
import at.solmerel.bytebeasts.multiplayer.BattleSnapshot;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BattleActor;
import at.solmerel.bytebeasts.ui.MoveEffectActor;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public final class BattleHitTask implements Runnable {
    public final BattleScreen battle;
    public final BattleActor actor;
    public final String moveName;
    public final Vector2 position;
    public final int damage;
    public final BattleSnapshot snapshot;
    public final BattleSnapshot.BeastState beastState;
    public final boolean isLeft;

    public BattleHitTask(
            BattleScreen battle,
            BattleActor actor,
            String moveName,
            Vector2 position,
            int damage,
            BattleSnapshot snapshot,
            BattleSnapshot.BeastState beastState,
            boolean isLeft) {
        this.battle = battle;
        this.actor = actor;
        this.moveName = moveName;
        this.position = position;
        this.damage = damage;
        this.snapshot = snapshot;
        this.beastState = beastState;
        this.isLeft = isLeft;
    }

    @Override
    public final void run() {
        BattleScreen s = battle;
        BattleActor a = actor;
        int d = damage;
        BattleSnapshot snap = snapshot;
        MoveEffectActor effect;
        // An actor already KO keeps its state and gets no recoil; any other actor restarts in HIT
        // for 0.55 s from frame 0.
        if (a.state != BattleActor.ActorState.KO) {
            a.state = BattleActor.ActorState.HIT;
            a.stateDuration = 0.55f;
            a.stateTime = 0f;
            a.frameIndex = 0;
            // The recoil nets to zero. With push 6 it moves +6, then -8.7, then +2.7. The sign
            // follows flipped.
            float push = a.flipped ? 6f : -6f;
            // Besides the recoil, the first two steps tint the actor and then bring it back to
            // white, 0.2 s for the whole sequence.
            a.addAction(Actions.sequence(
                    Actions.parallel(Actions.moveBy(push, 0f, 0.05f), Actions.color(Color.valueOf("FFB9C5"), 0.05f)),
                    Actions.parallel(Actions.moveBy(-push * 1.45f, 0f, 0.07f), Actions.color(Color.WHITE, 0.07f)),
                    Actions.moveBy(push * 0.45f, 0f, 0.08f)));
        }
        effect = new MoveEffectActor(moveName, true);
        s.effectViews.add(effect);
        // The effect starts at 34x22, offset (-23, -15) from the hit point, and grows to 72x48
        // from that same corner.
        effect.setPosition(position.x - 23f, position.y - 15f);
        effect.setSize(34f, 22f);
        s.stage.addActor(effect);
        // The fade (0.16 s) outlasts the growth (0.12 s), so removal runs once the effect is
        // invisible and keeps effectViews from piling up.
        effect.addAction(Actions.sequence(Actions.parallel(Actions.sizeTo(72f, 48f, 0.12f), Actions.fadeOut(0.16f)),
                Actions.run(new ActorRemoveTask(s, effect, 0))));
        // Damage below zero is clamped: d = -3 shows "-0". A critical hit puts the crit text and a
        // space before it, as "<crit> -42".
        String damageText = (snap.lastEventCritical ? AlphanumericFieldFilter.concatStrings(Strings.get("mp.battle.crit_float"), " ") : "") + "-" + Math.max(0, d);
        Color damageColor = snap.lastEventCritical ? UiStyles.AMBER : UiStyles.TEXT_PRIMARY;
        s.floatText(a, damageText, damageColor, snap.lastEventCritical ? 0.88f : 0.74f, 0f);
        // effectivenessKey gives null when there is nothing to show; a resisted hit uses the muted
        // colour and any other key uses amber.
        String effectKey = BattleScreen.effectivenessKey(snap.lastEventEffectiveness);
        if (effectKey != null) {
            Color effColor = "mp.battle.resisted".equals(effectKey) ? UiStyles.TEXT_MUTED : UiStyles.AMBER;
            s.floatText(a, Strings.upper(Strings.get(effectKey)), effColor, 0.5f, 18f);
        }
        if (snap.lastEventFieldBoost) {
            s.floatText(a, Strings.upper(Strings.get("mp.battle.field_boost")), UiStyles.typeColor(snap.arenaField), 0.48f, 34f);
        }
        // The shake moves the root +2.5, -5, +2.5 in 0.1 s, so it ends where it began; it is
        // skipped when reduceMotion is set.
        if (!s.game.playerData.reduceMotion) {
            s.stage.getRoot().addAction(Actions.sequence(
                    Actions.moveBy(2.5f, 0f, 0.025f), Actions.moveBy(-5f, 0f, 0.035f), Actions.moveBy(2.5f, 0f, 0.04f)));
        }
        if (snap.lastEventStatus != null) {
            boolean hasVisible = false;
            String status = snap.lastEventStatus;
            // Steps by code point so surrogate pairs stay whole, and stops at the first
            // non-whitespace one; an empty or all-space status shows no text.
            for (int i = 0, n = status.length(); i < n; ) {
                int cp = status.codePointAt(i);
                i += Character.charCount(cp);
                if (!Character.isWhitespace(cp)) {
                    hasVisible = true;
                    break;
                }
            }
            if (hasVisible) {
                s.floatText(a, Strings.upper(KeyBuilder.label("status.", snap.lastEventStatus)), UiStyles.VIOLET, 0.5f, 50f);
            }
        }
        // KO shows its float text at once and starts UiActionTask kind 6 on the actor 0.14 s
        // later.
        if (beastState != null && beastState.knockedOut) {
            s.floatText(a, Strings.get("mp.battle.ko_float"), UiStyles.CORAL, 0.64f, 66f);
            a.addAction(Actions.sequence(Actions.delay(0.14f), Actions.run(new UiActionTask(6, a))));
        }
        AudioCues audio = s.game.audio;
        // No hit sound for zero damage. The heavy cue plays on a critical or at 30 or more: d = 30
        // is heavy, d = 29 is light. The last argument is +0.18 for the left side and -0.18
        // otherwise.
        if (d > 0) {
            AudioCues.AudioCue cue = snap.lastEventCritical || d >= 30
                    ? AudioCues.AudioCue.HIT_HEAVY
                    : AudioCues.AudioCue.HIT_LIGHT;
            audio.playCueAdjusted(cue, s.game.playerData.soundEnabled, snap.lastEventCritical ? 0.88f : 1f, isLeft ? 0.18f : -0.18f);
        }
        // The KO cue does not depend on damage, so a knockout with 0 damage still plays it.
        if (beastState != null && beastState.knockedOut) {
            audio.playCueAdjusted(AudioCues.AudioCue.KO, s.game.playerData.soundEnabled, 0.96f, isLeft ? 0.18f : -0.18f);
        }
        // Critical hits pulse with 58 and 0.9, others with 30 and 0.48; zero damage gives no
        // pulse.
        if (s.game.playerData.vibrationEnabled && damage > 0) {
            s.game.worldService.platform().pulse(snap.lastEventCritical ? 58 : 30, snap.lastEventCritical ? 0.9f : 0.48f);
        }
    }
}
