/*
 * Gives one beast a relative spawn weight for one rift under the current conditions; 0 means it
 * cannot appear. BattleRules gates the beast by stage, trainer rank and major status, and that
 * stage weight scales a rarity base. Matching affinities then multiply the weight, and the rift's
 * stability, anomaly, major and room flags add bonuses or divide it.
 */
package at.solmerel.bytebeasts.world;

import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;

import java.util.List;
import java.util.Locale;

public final class SpawnRules {

    private SpawnRules() {
    }

    private static boolean isHighRarity(String rarity) {
        String normalized = norm(rarity);
        return normalized.equals("RARE")
            || normalized.equals("EPIC")
            || normalized.equals("LEGENDARY");
    }

    private static boolean matches(List<String> values, String current) {
        // A null or empty list never matches. "ANY" matches any non-null value. Both sides are
        // trimmed and upper-cased before they are compared.
        if (values == null || values.isEmpty() || current == null) return false;
        String normalizedCurrent = norm(current);
        for (String value : values) {
            String normalized = norm(value);
            if (normalized.equals("ANY") || normalized.equals(normalizedCurrent)) {
                return true;
            }
        }
        return false;
    }

    private static String norm(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static int rarityBoost(String rarity) {
        return switch (norm(rarity)) {
            case "EPIC" -> 12;
            case "RARE" -> 7;
            case "LEGENDARY" -> 18;
            default -> 0;
        };
    }

    /**
     * Anything not listed, including COMMON, null or blank, gets the largest base of 36.
     */
    private static int rarityWeight(String rarity) {
        return switch (norm(rarity)) {
            case "UNCOMMON" -> 18;
            case "RARE" -> 8;
            case "EPIC" -> 3;
            case "LEGENDARY" -> 1;
            default -> 36;
        };
    }

    public static int weight(Beast beast, RiftEncounter rift, FieldConditions conditions) {
        return weight(beast, rift, conditions, 1);
    }

    public static int weight(Beast beast, RiftEncounter rift, FieldConditions conditions, int trainerRank) {
        int stageWeight = BattleRules
            .stageWeightForRank(beast.baseStage, trainerRank, rift.isMajorRift());
        // A zero or negative stage weight rules the beast out before any bonus is added.
        if (stageWeight <= 0) return 0;
        int weight = rarityWeight(beast.rarity) * stageWeight;
        // rift.definition must be set, for example through resolve, before this line runs. Matches
        // multiply: a common beast with stage weight 1 that matches all four lists gets 36 × 5 × 3
        // × 3 × 2 = 3240.
        if (matches(beast.riftAffinity, rift.definition.type)) weight *= 5;
        if (matches(beast.habitats, rift.biomeTag)) weight *= 3;
        if (matches(beast.spawnDayparts, rift.daypart)) weight *= 3;
        if (matches(beast.weatherAffinity, conditions.weather)) weight *= 2;
        if ("VOLATILE".equalsIgnoreCase(rift.stability)) weight += rarityBoost(beast.rarity);
        if ("QUIET".equalsIgnoreCase(rift.stability) && isHighRarity(beast.rarity)) {
            // Integer division, floored at 1, so a quiet rift thins rare beasts out without
            // removing them.
            weight = Math.max(1, weight / 3);
        }
        if (rift.isAnomaly() && isHighRarity(beast.rarity)) {
            weight += rarityBoost(beast.rarity) * 2;
        }
        if (rift.isMajorRift()) {
            // A major rift adds five times the rarity boost to rare beasts, 90 for a legendary,
            // and halves everyone else, never below 1.
            if (isHighRarity(beast.rarity)) weight += rarityBoost(beast.rarity) * 5;
            else weight = Math.max(1, weight / 2);
        }
        if (rift.roomRift && isHighRarity(beast.rarity)) {
            // Room rifts divide legendary beasts by 7, epic by 5 and rare by 3, never below 1.
            weight = Math.max(1, weight / (
                norm(beast.rarity).equals("LEGENDARY") ? 7
                    : norm(beast.rarity).equals("EPIC") ? 5 : 3
            ));
        }
        return Math.max(0, weight);
    }
}
