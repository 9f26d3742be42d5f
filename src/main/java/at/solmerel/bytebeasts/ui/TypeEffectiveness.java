/*
 * Computes a move's damage multiplier against a target and maps a multiplier to a label text
 * through two fixed thresholds.
 */
package at.solmerel.bytebeasts.ui;

import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.battle.ProcessClassRules;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import text.Strings;

public final class TypeEffectiveness {
    /**
     * Type multiplier of the move against the target, softened by the attacker's class rules.
     */
    public static float getEffectiveness(Beast attacker, MoveDefinition move, Beast target) {
        // A missing move or target counts as neutral, 1.0.
        if (move == null || target == null) {
            return 1.0f;
        }
        float base = BattleRules.typeMultiplier(move.type, target.type);
        // Without an attacker, the raw type multiplier is returned without being passed through
        // the class rules.
        if (attacker == null) {
            return base;
        }
        return ProcessClassRules.softenDisadvantage(attacker, base);
    }

    public static String describeEffectiveness(float multiplier) {
        if (TypeEffectiveness.isSuperEffective(multiplier)) {
            return Strings.get("battle.eff.super");
        }
        // Multipliers from 0.86 up to below 1.18 read as neutral: 1.0 gives neutral, 0.5 resisted
        // and 1.5 super.
        if (multiplier <= 0.86f) {
            return Strings.get("battle.eff.resisted");
        }
        return Strings.get("battle.eff.neutral");
    }

    public static boolean isSuperEffective(float multiplier) {
        return multiplier >= 1.18f;
    }
}
