package app.screens;

import at.solmerel.bytebeasts.battle.BattleEngine;
import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.DailyMissions;
import at.solmerel.bytebeasts.model.Egg;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.WeeklyGoals;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.TypeEffectiveness;
import at.solmerel.bytebeasts.ui.UiStyles;
import app.context.BeastsGame;
import text.Strings;
import text.KeyBuilder;

/**
 * Deferred screen work, selected by {@code kind}: hatching a seeded egg, claiming a
 * weekly goal or a daily mission, and applying the wild beast's counter-hit to the
 * companion in a rift battle.
 */
public final class UiTask implements Runnable {

    public final int kind;

    // Fields are typed loosely (Object) because each kind stores a different
    // shape; each case below narrows them.

    public final BaseScreen target;

    public final Object payload;

    public final Object extra;

    /**
     * @param target  the screen the action belongs to
     * @param payload the primary argument (a {@code Beast}, a {@link at.solmerel.bytebeasts.model.PlayerData}
     *                or a {@code TurnResult}, depending on {@code kind})
     * @param extra   a secondary argument (an {@code Egg}, a {@code Goal}, a {@code Mission}
     *                or a {@code MoveDefinition})
     */
    public UiTask(BaseScreen target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
    // unpack the loose fields once; each case narrows what it needs
    Object target = this.target;
    Object payload = this.payload;
    Object extra = this.extra;
    // Kinds 0, 1 and 2 are fixed; every other value runs the rift counter-hit branch.
    // BattleFeedbackTask schedules that branch with kind 3.
    switch (kind) {
        case 0 -> { // incubator: hatch the seeded egg if the bytes can be spent
            EggIncubatorScreen screen = (EggIncubatorScreen) target;
            Beast updated = (Beast) payload;
            // A null beast makes this task do nothing. No bytes are spent and nothing is saved.
            if (updated != null) {
                BeastsGame game = screen.game;
                PlayerData data = game.playerData;
                Egg egg = (Egg) extra;
                // The && short-circuits, so the 150 bytes are only spent when the egg is
                // hatchable. Data is saved only after both checks pass, and before the animation
                // starts.
                if (data.seedHatchable(egg) && game.playerData.spendBytes(PlayerData.INCUBATION_COST)) {
                    game.playerData.save();
                    screen.startHatchAnimation(egg);
                }
            }
        }
        case 1 -> { // screen → toast for a claimed weekly goal
            MissionsScreen screen = (MissionsScreen) target;
            PlayerData data = (PlayerData) payload;
            WeeklyGoals.Goal goal = (WeeklyGoals.Goal) extra;
            // The toast only appears when the claim succeeds, so a repeated claim shows nothing.
            if (data.claimWeeklyGoal(goal)) {
                screen.showClaimToast(MissionsScreen.rewardText(goal.rewardBytes, goal.rewardItem));
            }
        }
        case 2 -> { // screen → toast for a claimed mission
            MissionsScreen screen = (MissionsScreen) target;
            PlayerData data = (PlayerData) payload;
            DailyMissions.Mission mission = (DailyMissions.Mission) extra;
            if (data.claimMission(mission)) {
                screen.showClaimToast(MissionsScreen.rewardText(mission.reward, mission.rewardItem));
            }
        }
        default -> { // rift battle: the wild beast's counter-hit lands on the companion
            RiftBattleScreen screen = (RiftBattleScreen) target;
            BattleEngine.TurnResult result = (BattleEngine.TurnResult) payload;
            MoveDefinition move = (MoveDefinition) extra;
            screen.playerHp = screen.playerHp - result.companionDamage;
            screen.updatePlayerHp(screen.playerHp);
            screen.showDamageNumber(screen.playerPortrait, result.companionDamage, false);
            screen.showMoveEffect(move, screen.playerPortrait);
            // This is the multiplier of the wild move's type against the player's beast.
            // Super-effective values get an amber label and values up to 0.86 get a muted one.
            // Values in between show no label.
            float taken = BattleRules.typeMultiplier(move.type, screen.playerBeast.type);
            if (TypeEffectiveness.isSuperEffective(taken)) {
                screen.showFloatingText(screen.playerPortrait,
                        TypeEffectiveness.describeEffectiveness(taken), UiStyles.AMBER, 0.8f, 26f);
            } else if (taken <= 0.86f) {
                screen.showFloatingText(screen.playerPortrait,
                        TypeEffectiveness.describeEffectiveness(taken), UiStyles.TEXT_MUTED, 0.8f, 26f);
            }
            // passiveCue must be non-null. Only the Bitshield cue is shown here, over the
            // companion. BattleFeedbackTask kind 1 shows every other cue in the centre.
            if (!result.passiveCue.isEmpty() && "Bitshield".equals(result.passiveCue)) {
                screen.showFloatingText(screen.playerPortrait,
                        Strings.format("battle.ui.passive", KeyBuilder.passiveName(result.passiveCue)),
                        UiStyles.HIGHLIGHT, 0.8f, 48f);
            }
            screen.playHitFeedback(result.companionDamage, false);
        }
    }
    }
}
