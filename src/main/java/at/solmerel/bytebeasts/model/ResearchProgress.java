/*
 * Turns a player's per-species records into a 0–100 research percentage and maps that value onto
 * codex reveals. percent() is the single scoring path. seen, complete, the reveals checks,
 * tierCode, displayName and nextUnlock each recompute it and compare it against the five
 * thresholds below, which rise in steps of 20. Species the player owns or has bound bypass the
 * thresholds in tierCode, displayName and nextUnlock through knownByBinding.
 */
package at.solmerel.bytebeasts.model;

import text.KeyBuilder;
import text.Strings;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Defines how much field data is needed before a species reveals more codex information.
 */
public final class ResearchProgress {

    /**
     * Thresholds must stay ascending, because tierCode and nextUnlock test them in order and
     * return at the first match.
     */
    public static final int ATTRIBUTE_UNLOCK = 20;
    public static final int HABITAT_UNLOCK = 40;
    public static final int CLASS_UNLOCK = 60;
    public static final int PASSIVE_UNLOCK = 80;
    public static final int COMPLETE = 100;

    private ResearchProgress() {}

    /**
     * Adds capped contributions: a base of 15, or 5 when the species is only traced or first-seen;
     * 5 per encounter up to 20; 5 per trace up to 10; 25 if owned; 4 per bind up to 8; 1 per 750
     * steps up to 12; 1 per 3 bond up to 8; plus points for observations. The caps total 116, so
     * the final clamp matters. Example: owned, 2 encounters, 1 trace, 1 bind, 1500 steps and bond
     * 6 give 15+10+5+25+4+2+2 = 63.
     */
    public static int percent(PlayerData data, Beast beast) {
        if (data == null || beast == null || beast.id == null) return 0;
        // The PlayerData maps read here are dereferenced directly, so they must be non-null; only
        // the observation maps go through the null-tolerant observations().
        boolean owned = data.ownedBeasts.contains(beast.id)
            || data.beastFirstBoundAt.containsKey(beast.id);
        boolean encountered = data.beastFirstSeenAt.containsKey(beast.id)
            || data.beastEncounterCount.getOrDefault(beast.id, 0) > 0
            || data.beastTraceCount.getOrDefault(beast.id, 0) > 0
            || owned;
        // Returning 0 here keeps seen() false for species with no encounter, trace, first sighting
        // or ownership, whatever the other counters hold.
        if (!encountered) return 0;

        int encounters = data.beastEncounterCount.getOrDefault(beast.id, 0);
        int traces = data.beastTraceCount.getOrDefault(beast.id, 0);
        int binds = data.beastBindCount.getOrDefault(beast.id, 0);
        int steps = data.beastStepsTogether.getOrDefault(beast.id, 0);
        int bond = data.beastBond.getOrDefault(beast.id, 0);

        int score = encounters > 0 || owned ? 15 : 5;
        score += Math.min(20, encounters * 5);
        score += Math.min(10, traces * 5);
        if (owned) score += 25;
        score += Math.min(8, binds * 4);
        score += Math.min(12, steps / 750);
        score += Math.min(8, bond / 3);
        score += Math.min(6, observations(data.beastObservedRiftTypes, beast.id).size() * 2);
        score += Math.min(3, observations(data.beastObservedDayparts, beast.id).size());
        score += Math.min(3, observations(data.beastObservedBiomes, beast.id).size());
        score += Math.min(6, observations(data.beastObservedPhenomena, beast.id).size() * 2);
        return Math.max(0, Math.min(COMPLETE, score));
    }

    public static boolean seen(PlayerData data, Beast beast) {
        return percent(data, beast) > 0;
    }

    public static boolean complete(PlayerData data, Beast beast) {
        return percent(data, beast) >= COMPLETE;
    }

    public static boolean revealsAttribute(PlayerData data, Beast beast) {
        return percent(data, beast) >= ATTRIBUTE_UNLOCK;
    }

    public static boolean revealsHabitat(PlayerData data, Beast beast) {
        return percent(data, beast) >= HABITAT_UNLOCK;
    }

    public static boolean revealsClass(PlayerData data, Beast beast) {
        return percent(data, beast) >= CLASS_UNLOCK;
    }

    public static boolean revealsPassive(PlayerData data, Beast beast) {
        return percent(data, beast) >= PASSIVE_UNLOCK;
    }

    public static String tierCode(PlayerData data, Beast beast) {
        int progress = percent(data, beast);
        if (progress >= COMPLETE) return "COMPLETE";
        // Checked after COMPLETE but before the thresholds, so an owned or bound species under 100
        // shows FIELD_STUDY whatever its percentage.
        if (knownByBinding(data, beast)) return "FIELD_STUDY";
        if (progress >= PASSIVE_UNLOCK) return "DEEP_SCAN";
        if (progress >= CLASS_UNLOCK) return "CLASSIFIED";
        if (progress >= HABITAT_UNLOCK) return "HABITAT_LOCK";
        if (progress >= ATTRIBUTE_UNLOCK) return "SIGNAL_PROFILE";
        if (progress > 0) return "TRACE";
        return "UNSEEN";
    }

    public static String tier(PlayerData data, Beast beast) {
        // Locale.ROOT keeps the lowercased key stable under locales with special casing rules,
        // such as Turkish dotted and dotless i.
        return Strings.get(
            "battle.research.tier." + tierCode(data, beast).toLowerCase(Locale.ROOT)
        );
    }

    public static String displayName(PlayerData data, Beast beast) {
        if (beast == null) {
            return Strings.get("battle.research.unknown_species");
        }
        if (knownByBinding(data, beast)) return beast.displayName;
        int progress = percent(data, beast);
        if (progress >= CLASS_UNLOCK) return beast.displayName;
        // Between 20 and 59 only the type is shown; a null or blank type falls back to CORE.
        if (progress >= ATTRIBUTE_UNLOCK) {
            return Strings.format(
                    "battle.research.type_signal",
                    KeyBuilder.label("type.", safe(beast.type, "CORE"))
            );
        }
        return progress > 0
            ? Strings.get("battle.research.unknown_species")
            : Strings.get("battle.research.unrecorded");
    }

    public static String nextUnlock(PlayerData data, Beast beast) {
        int progress = percent(data, beast);
        // Bound species skip the threshold ladder and point straight at completion.
        if (knownByBinding(data, beast)) {
            return progress < COMPLETE
                ? Strings.format("battle.research.next.study", COMPLETE)
                : Strings.get("battle.research.next.done");
        }
        if (progress < ATTRIBUTE_UNLOCK) {
            return Strings.format("battle.research.next.attribute", ATTRIBUTE_UNLOCK);
        }
        if (progress < HABITAT_UNLOCK) {
            return Strings.format("battle.research.next.habitat", HABITAT_UNLOCK);
        }
        if (progress < CLASS_UNLOCK) {
            return Strings.format("battle.research.next.class", CLASS_UNLOCK);
        }
        if (progress < PASSIVE_UNLOCK) {
            return Strings.format("battle.research.next.passive", PASSIVE_UNLOCK);
        }
        if (progress < COMPLETE) {
            return Strings.format("battle.research.next.complete", COMPLETE);
        }
        return Strings.get("battle.research.next.done");
    }

    public static boolean knownByBinding(PlayerData data, Beast beast) {
        return data != null && beast != null && beast.id != null
            && (data.ownedBeasts.contains(beast.id)
                || data.beastFirstBoundAt.containsKey(beast.id));
    }

    /**
     * Returns the stored set itself rather than a copy, or an empty immutable set when the map,
     * key or entry is missing.
     */
    public static Set<String> observations(Map<String, Set<String>> observations, String key) {
        if (observations == null || key == null) return Collections.emptySet();
        Set<String> values = observations.get(key);
        return values == null ? Collections.emptySet() : values;
    }

    /**
     * Returns fallback for null or all-whitespace input, walking by code point so supplementary
     * characters are tested whole.
     */
    private static String safe(String value, String fallback) {
        if (value == null) return fallback;
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) return value;
            i += Character.charCount(codePoint);
        }
        return fallback;
    }
}
