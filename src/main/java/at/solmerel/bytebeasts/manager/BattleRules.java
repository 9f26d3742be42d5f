/*
 * Holds the static battle tables and formulas: a move registry keyed by name, attribute matchups,
 * field modifiers, wild stage weights with level scaling, and bind and critical modifiers. Nearly
 * every lookup first passes its text through normalize, which trims it and upper-cases it, so case
 * and surrounding spaces never matter and null acts like an empty string. The static block at the
 * end fills MOVES through register when the class is initialized, before any public method can
 * read it. Every name returned by defaultMoves and processClassMoves has a registered entry, so
 * move and signatureMove resolve those names to the full definitions.
 */
package at.solmerel.bytebeasts.manager;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.battle.MoveDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import text.KeyBuilder;
import text.Strings;

/**
 * Static battle rules: move registry, attribute matchups, field modifiers and wild encounter scaling.
 */
public final class BattleRules {
    /**
     * Iteration order for allowedWildStages. BABY_I and BABY_II have no branch in
     * stageWeightForRank, so their weight is 0 and they are never returned as wild stages.
     */
    public static final String[] STAGE_ORDER = new String[] {"BABY_I", "BABY_II", "CHILD", "ADULT", "ARMOR_HYBRID", "PERFECT", "ULTIMATE_SUPER_ULTIMATE"};
    /**
     * Rank at which major rifts open and the highest tier of every normal stage weight applies.
     */
    public static final int MAJOR_RIFT_RANK = 10;

    /**
     * Keys are normalized move names. It is written only by register during static initialization
     * and read by the public move lookup. A second put with the same normalized name would replace
     * the first entry.
     */
    private static final Map<String, MoveDefinition> MOVES = new HashMap<String, MoveDefinition>();

    private BattleRules() {
    }

    /**
     * A registered name returns the shared registered definition, and attributeType is then
     * ignored. Any other name gets a new improvised ATTACK with fixed stats (power 18, cost 13,
     * 0.18 UNSTABLE) under the normalized attribute. For example, move(null, "virus") finds
     * nothing under the empty key and returns an improvised "Corrupt Bite" of type VIRUS with
     * power 18, not the registered one with power 22.
     */
    public static MoveDefinition move(String name, String attributeType) {
        MoveDefinition known = MOVES.get(normalize(name));
        if (known != null) {
            return known;
        }
        String normalized = normalizeAttribute(attributeType);
        // The name lookup has already happened, so the substituted default name only labels the
        // improvised move and is not looked up again.
        if (name == null || name.isBlank()) {
            name = defaultMoves(normalized)[0];
        }
        return new MoveDefinition(name, normalized, MoveDefinition.Role.ATTACK, 18, 13, 0.18F, "UNSTABLE", "An improvised digital technique.", "CORE_STRIKE", "ANY");
    }

    /**
     * The thresholds sit between the values typeMultiplier returns. 1.28 becomes ATTRIBUTE +, 0.78
     * becomes RESISTED, and both 1.0 and the same-type 0.9 stay NEUTRAL because 0.9 is above 0.86.
     */
    public static String effectivenessLabel(float multiplier) {
        if (multiplier >= 1.18F) {
            return "ATTRIBUTE +";
        }
        if (multiplier <= 0.86F) {
            return "RESISTED";
        }
        return "NEUTRAL";
    }

    /**
     * Two independent triangles are used, BYTE beats VIRUS, VIRUS beats DATA and DATA beats BYTE,
     * then PULSE beats BIT, BIT beats VARIABLE and VARIABLE beats PULSE. A winning direction gives
     * 1.28 and the reverse gives 0.78. Pairs across the two triangles, or pairs involving CORE
     * with a different attribute, give 1.0.
     */
    public static float typeMultiplier(String moveType, String defenderType) {
        String move = normalizeAttribute(moveType);
        String defender = normalizeAttribute(defenderType);
        // This check runs before the triangles. Unknown or null inputs both normalize to CORE, so
        // typeMultiplier("core", null) counts as a mirror match and returns 0.9.
        if (move.equals(defender)) {
            return 0.9F;
        }
        if (move.equals("BYTE") && defender.equals("VIRUS")) {
            return 1.28F;
        }
        if (move.equals("VIRUS") && defender.equals("DATA")) {
            return 1.28F;
        }
        if (move.equals("DATA") && defender.equals("BYTE")) {
            return 1.28F;
        }
        if (move.equals("VIRUS") && defender.equals("BYTE")) {
            return 0.78F;
        }
        if (move.equals("DATA") && defender.equals("VIRUS")) {
            return 0.78F;
        }
        if (move.equals("BYTE") && defender.equals("DATA")) {
            return 0.78F;
        }
        // The second triangle never interacts with the first. For example, PULSE against DATA
        // falls through to 1.0.
        if (move.equals("PULSE") && defender.equals("BIT")) {
            return 1.28F;
        }
        if (move.equals("BIT") && defender.equals("VARIABLE")) {
            return 1.28F;
        }
        if (move.equals("VARIABLE") && defender.equals("PULSE")) {
            return 1.28F;
        }
        if (move.equals("BIT") && defender.equals("PULSE")) {
            return 0.78F;
        }
        if (move.equals("VARIABLE") && defender.equals("BIT")) {
            return 0.78F;
        }
        if (move.equals("PULSE") && defender.equals("VARIABLE")) {
            return 0.78F;
        }
        return 1.0F;
    }

    /**
     * The first matching rule wins, so a field-affinity match (1.12) takes precedence over the
     * attribute bonuses. Arc Pulse (PULSE, affinity STATIC) on a STATIC field gets 1.12, while
     * Overclock (PULSE, affinity EMBER) on the same field gets 1.15. An affinity of ANY matches
     * only a field whose name is literally ANY.
     */
    public static float fieldPowerModifier(MoveDefinition move, String fieldAttribute) {
        String field = normalize(fieldAttribute);
        // Without this early return, an empty field would equal a move's blank affinity and
        // receive the affinity bonus.
        if (field.isEmpty() || move == null) {
            return 1.0F;
        }
        if (field.equals(normalize(move.fieldAffinity))) {
            return 1.12F;
        }
        if (field.equals("STATIC") && normalizeAttribute(move.type).equals("PULSE")) {
            return 1.15F;
        }
        if (field.equals("MYSTIC") && normalizeAttribute(move.type).equals("VARIABLE")) {
            return 1.10F;
        }
        // The FLORA and AQUA bonuses depend on the move's role rather than its attribute. For
        // example, Cache Flow (GUARD, affinity AQUA) on FLORA gets 1.08.
        if (field.equals("FLORA") && move.role == MoveDefinition.Role.GUARD) {
            return 1.08F;
        }
        if (field.equals("AQUA") && move.role == MoveDefinition.Role.CONTROL) {
            return 1.08F;
        }
        return 1.0F;
    }

    /**
     * The hint text comes from KeyBuilder, which receives the normalized, upper-case field name.
     */
    public static String fieldRuleLabel(String fieldAttribute) {
        String field = normalize(fieldAttribute);
        return KeyBuilder.fieldHint(field);
    }

    /**
     * A blank or null status returns an empty string without any lookup. Otherwise the first key
     * uses the lower-case status, for example "battle.status_effect.exposed", and the second
     * argument is built from the "status." prefix and the upper-case status.
     */
    public static String statusSummary(String status) {
        String normalized = normalize(status).toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return "";
        }
        return Strings.get(
                AlphanumericFieldFilter.appendString("battle.status_effect.", normalized),
                KeyBuilder.label("status.", normalize(status)));
    }

    /**
     * This method follows the same precedence as fieldPowerModifier but returns an additive chance
     * bonus rather than a multiplier. There is no separate empty-field check, so only a null move
     * short-circuits. For example, Crash Loop (status UNSTABLE, affinity STATIC) on a MYSTIC field
     * gets 0.10, and on a STATIC field gets the affinity bonus of 0.12.
     */
    public static float fieldStatusModifier(MoveDefinition move, String fieldAttribute) {
        if (move == null) {
            return 0.0F;
        }
        String field = normalize(fieldAttribute);
        if (field.equals(normalize(move.fieldAffinity))) {
            return 0.12F;
        }
        if (field.equals("STATIC") && normalize(move.status).equals("STATIC")) {
            return 0.14F;
        }
        if (field.equals("MYSTIC") && normalize(move.status).equals("UNSTABLE")) {
            return 0.10F;
        }
        return 0.0F;
    }

    /**
     * Level is the rank, floored at 1, plus a stage bonus (ADULT 1, PERFECT or ARMOR_HYBRID 2,
     * ULTIMATE_SUPER_ULTIMATE 3, anything else 0) and 2 for an elite, clamped to 1..50. For
     * example, rank 12 PERFECT elite gives 12 + 2 + 2 = 16, rank 49 ULTIMATE_SUPER_ULTIMATE elite
     * gives 54, which caps at 50, and rank -5 CHILD gives 1.
     */
    public static int wildLevel(int rank, String stage, boolean elite) {
        int stageBonus = 0;
        String normalized = normalize(stage);
        if ("ADULT".equals(normalized)) {
            stageBonus = 1;
        } else if ("PERFECT".equals(normalized) || "ARMOR_HYBRID".equals(normalized)) {
            stageBonus = 2;
        } else if ("ULTIMATE_SUPER_ULTIMATE".equals(normalized)) {
            stageBonus = 3;
        }
        int eliteBonus = elite ? 2 : 0;
        return Math.max(1, Math.min(50, Math.max(1, rank) + stageBonus + eliteBonus));
    }

    /**
     * Captured beasts use exactly the wild encounter formula, so both stay aligned when wildLevel
     * changes.
     */
    public static int captureLevel(int rank, String stage, boolean elite) {
        return wildLevel(rank, stage, elite);
    }

    /**
     * Returns a new list each call, in STAGE_ORDER order, holding the stages with a positive
     * normal (non-major-rift) weight. Rank 1 yields only CHILD, rank 3 adds ADULT, rank 6 adds
     * ARMOR_HYBRID and PERFECT, and rank 10 adds ULTIMATE_SUPER_ULTIMATE.
     */
    public static List<String> allowedWildStages(int discoveryRank) {
        ArrayList<String> stages = new ArrayList<String>();
        for (int i = 0; i < STAGE_ORDER.length; i++) {
            if (stageWeightForRank(STAGE_ORDER[i], discoveryRank) > 0) {
                stages.add(STAGE_ORDER[i]);
            }
        }
        return stages;
    }

    public static boolean majorRiftsAllowed(int discoveryRank) {
        return discoveryRank >= MAJOR_RIFT_RANK;
    }

    public static int stageWeightForRank(String stage, int discoveryRank) {
        return stageWeightForRank(stage, discoveryRank, false);
    }

    /**
     * Returns relative weights only; stages with weight 0 cannot appear. Inside a major rift,
     * every stage is excluded below rank 10, and from rank 10 the weights favour higher stages:
     * PERFECT 5, ARMOR_HYBRID 4, ULTIMATE_SUPER_ULTIMATE 3, ADULT 2, and CHILD and the baby stages
     * 0.
     */
    public static int stageWeightForRank(String stage, int discoveryRank, boolean majorRift) {
        // A rank of zero or below behaves like rank 1, which is already below every threshold in
        // the tables.
        int rank = Math.max(1, discoveryRank);
        String normalized = normalize(stage);
        if (majorRift) {
            if (rank < MAJOR_RIFT_RANK) {
                return 0;
            }
            if ("PERFECT".equals(normalized)) {
                return 5;
            }
            if ("ADULT".equals(normalized)) {
                return 2;
            }
            if ("ULTIMATE_SUPER_ULTIMATE".equals(normalized)) {
                return 3;
            }
            if ("ARMOR_HYBRID".equals(normalized)) {
                return 4;
            }
            return 0;
        }
        // Normal weights shift away from CHILD as rank grows. At rank 7 they are CHILD 7, ADULT 8,
        // ARMOR_HYBRID 3 and PERFECT 2, for a total of 20. At rank 10 they become 5, 7, 4, 3, and
        // ULTIMATE_SUPER_ULTIMATE 1.
        if ("CHILD".equals(normalized)) {
            if (rank >= MAJOR_RIFT_RANK) {
                return 5;
            }
            if (rank >= 6) {
                return 7;
            }
            return 10;
        }
        if ("ADULT".equals(normalized)) {
            if (rank >= MAJOR_RIFT_RANK) {
                return 7;
            }
            if (rank >= 6) {
                return 8;
            }
            if (rank >= 3) {
                return 5;
            }
            return 0;
        }
        if ("PERFECT".equals(normalized)) {
            if (rank >= MAJOR_RIFT_RANK) {
                return 3;
            }
            if (rank >= 6) {
                return 2;
            }
            return 0;
        }
        if ("ARMOR_HYBRID".equals(normalized)) {
            if (rank >= MAJOR_RIFT_RANK) {
                return 4;
            }
            if (rank >= 6) {
                return 3;
            }
            return 0;
        }
        if ("ULTIMATE_SUPER_ULTIMATE".equals(normalized)) {
            return rank >= MAJOR_RIFT_RANK ? 1 : 0;
        }
        return 0;
    }

    /**
     * Base stamina is floored at 0 and the level at 1. For example, base stamina 20 at level 3
     * gives 30 + 6 + 1.5 = 37.5, which rounds to 38.
     */
    public static int battleSpMax(int baseStamina, int level) {
        return Math.round(30.0F + Math.max(0, baseStamina) * 0.3F + Math.max(1, level) * 0.5F);
    }

    /**
     * At or above the stage's floor level the factor is 1.0. Below it, the factor ramps linearly
     * from just over 0.6 toward 1.0 using float division. For example, a floor of 20 at level 10
     * gives 0.6 + 10 × 0.4 / 20 = 0.8. The level is floored at 1 only in the ramp.
     */
    public static float syncFactor(String stage, int level) {
        int required = EvolutionQuest.stageFloorLevel(stage);
        if (level >= required) {
            return 1.0F;
        }
        return 0.6F + (Math.max(1, level) * 0.4F / required);
    }

    /**
     * Returns a new four-name array each call, and any unknown attribute falls back to the CORE
     * set. The last entry of each set is the one signatureMove uses, and every listed name is
     * registered.
     */
    public static String[] defaultMoves(String attributeType) {
        String type = normalizeAttribute(attributeType);
        if ("DATA".equals(type)) {
            return new String[] {"Packet Lance", "Cache Flow", "Checksum Break", "Data Surge"};
        }
        if ("VIRUS".equals(type)) {
            return new String[] {"Corrupt Bite", "Infection Spike", "Crash Loop", "Malware Bloom"};
        }
        if ("BYTE".equals(type)) {
            return new String[] {"Byte Bash", "Compile Guard", "Buffer Break", "Hardcode Rush"};
        }
        if ("BIT".equals(type)) {
            return new String[] {"Bit Cutter", "Parity Lock", "Binary Rush", "Zero Trace"};
        }
        if ("PULSE".equals(type)) {
            return new String[] {"Arc Pulse", "Signal Burst", "Overclock", "Static Loop"};
        }
        if ("VARIABLE".equals(type)) {
            return new String[] {"Phase Shift", "Wildcard Hex", "Flux Veil", "Variable Storm"};
        }
        return new String[] {"Core Strike", "Kernel Guard", "System Reset", "Root Access"};
    }

    /**
     * The type is normalized before both calls, and the last default name is always registered, so
     * this returns the shared registered definition. For example, "pulse" resolves to Static Loop.
     */
    public static MoveDefinition signatureMove(String attributeType) {
        String type = normalizeAttribute(attributeType);
        String[] names = defaultMoves(type);
        return move(names[names.length - 1], type);
    }

    /**
     * Returns two move names per process class, with any other value falling back to Logic Gate
     * and Branch Predict. The moves' attributes do not follow the class name; for example, Stack
     * Overflow is registered as VIRUS and Push Frame as BYTE.
     */
    public static String[] processClassMoves(String processClass) {
        String normalized = normalize(processClass);
        if ("PACKET".equals(normalized)) {
            return new String[] {"Packet Storm", "Route Trace"};
        }
        if ("BUFFER".equals(normalized)) {
            return new String[] {"Buffer Wall", "Backpressure"};
        }
        if ("CACHE".equals(normalized)) {
            return new String[] {"Prefetch", "Cache Hit"};
        }
        if ("THREAD".equals(normalized)) {
            return new String[] {"Thread Rush", "Race Condition"};
        }
        if ("STACK".equals(normalized)) {
            return new String[] {"Stack Overflow", "Push Frame"};
        }
        if ("HASH".equals(normalized)) {
            return new String[] {"Hash Lock", "Collision"};
        }
        if ("PORT".equals(normalized)) {
            return new String[] {"Port Shift", "Handshake"};
        }
        if ("NODE".equals(normalized)) {
            return new String[] {"Mesh Relay", "Sync Beacon"};
        }
        if ("GLITCH".equals(normalized)) {
            return new String[] {"Glitch Step", "Artifact Burst"};
        }
        if ("KERNEL".equals(normalized)) {
            return new String[] {"Kernel Shell", "Panic Handler"};
        }
        return new String[] {"Logic Gate", "Branch Predict"};
    }

    /**
     * Only the six named attributes pass through unchanged. Null, blank, misspelled or literal
     * "core" input all become CORE, which is what the rest of the class treats as the neutral
     * attribute.
     */
    public static String normalizeAttribute(String attributeType) {
        String normalized = normalize(attributeType);
        if ("DATA".equals(normalized) || "VIRUS".equals(normalized) || "BYTE".equals(normalized)
                || "BIT".equals(normalized) || "PULSE".equals(normalized) || "VARIABLE".equals(normalized)) {
            return normalized;
        }
        return "CORE";
    }

    /**
     * A QUIET stability adds 0.06 and a VOLATILE stability subtracts 0.10; any other stability,
     * including null, adds nothing.
     */
    public static float stabilityBindModifier(String stability) {
        String normalized = normalize(stability);
        if ("QUIET".equals(normalized)) {
            return 0.06F;
        }
        if ("VOLATILE".equals(normalized)) {
            return -0.10F;
        }
        return 0.0F;
    }

    /**
     * Rarer targets get a larger negative bind modifier: LEGENDARY -0.25, EPIC -0.12, RARE -0.06.
     * Any other rarity gives 0.
     */
    public static float rarityBindModifier(String rarity) {
        String normalized = normalize(rarity);
        if ("LEGENDARY".equals(normalized)) {
            return -0.25F;
        }
        if ("EPIC".equals(normalized)) {
            return -0.12F;
        }
        if ("RARE".equals(normalized)) {
            return -0.06F;
        }
        return 0.0F;
    }

    /**
     * Each listed status adds a fixed bind bonus, from 0.04 for OVERHEATED up to 0.10 for EXPOSED
     * or LOCKED. PHASED, which several registered moves apply, is not listed and so adds 0.
     */
    public static float bindStatusBonus(String status) {
        String normalized = normalize(status);
        if ("EXPOSED".equals(normalized)) {
            return 0.10F;
        }
        if ("LOCKED".equals(normalized)) {
            return 0.10F;
        }
        if ("ROOTED".equals(normalized)) {
            return 0.08F;
        }
        if ("STATIC".equals(normalized)) {
            return 0.07F;
        }
        if ("SOAKED".equals(normalized)) {
            return 0.05F;
        }
        if ("UNSTABLE".equals(normalized)) {
            return 0.05F;
        }
        if ("CORRUPTED".equals(normalized)) {
            return 0.06F;
        }
        if ("OVERHEATED".equals(normalized)) {
            return 0.04F;
        }
        return 0.0F;
    }

    public static float criticalChance(int focusStacks, String status) {
        // Focus stacks are not floored here. 4 stacks give 0.06 + 0.10 = 0.16, or 0.26 when
        // EXPOSED. The 0.30 cap is reached from 10 stacks without EXPOSED and from 6 with it.
        float chance = 0.06F + focusStacks * 0.025F;
        if ("EXPOSED".equals(normalize(status))) {
            chance += 0.10F;
        }
        return Math.min(0.30F, chance);
    }

    /**
     * The key is the normalized name, so later lookups such as move("packet lance", ...) find
     * "Packet Lance".
     */
    private static void register(MoveDefinition move) {
        MOVES.put(normalize(move.name), move);
    }

    /**
     * This private ten-argument overload is separate from the public two-argument lookup, and the
     * static block is its only caller. Its parameter order is also the order used by every
     * registration below.
     */
    private static MoveDefinition move(String name, String type, MoveDefinition.Role role, int power,
                                       int cost, float statusChance, String status, String description,
                                       String visualEffect, String fieldAffinity) {
        return new MoveDefinition(name, type, role, power, cost, statusChance, status, description, visualEffect, fieldAffinity);
    }

    /**
     * Trims and upper-cases with Locale.ROOT so keys compare the same under any default locale,
     * and maps null to an empty string so callers never need a null check.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toUpperCase(Locale.ROOT);
    }

    static {
        // These are the four default moves per attribute, grouped by attribute in the same order
        // as defaultMoves; the last of each group is the signature move. The fields are name,
        // type, role, power, cost, status chance, status, description, visual effect and field
        // affinity.
        register(move("Packet Lance", "DATA", MoveDefinition.Role.ATTACK, 20, 12, 0.18F, "EXPOSED", "Launches a compressed packet stream that reveals weak checksums.", "PACKET_BEAM", "AQUA"));
        register(move("Cache Flow", "DATA", MoveDefinition.Role.GUARD, 10, 13, 0.35F, "SOAKED", "Cycles cached energy into a dampening buffer.", "CACHE_WAVE", "AQUA"));
        register(move("Checksum Break", "DATA", MoveDefinition.Role.CONTROL, 15, 16, 0.55F, "EXPOSED", "Finds an integrity mismatch and opens the target signal.", "CHECKSUM", "MYSTIC"));
        register(move("Data Surge", "DATA", MoveDefinition.Role.ATTACK, 29, 24, 0.25F, "SOAKED", "A high-throughput burst that hits hardest in flowing Rift energy.", "DATA_SURGE", "AQUA"));

        register(move("Corrupt Bite", "VIRUS", MoveDefinition.Role.ATTACK, 22, 13, 0.26F, "CORRUPTED", "Injects a corrupt fragment that keeps eating at the target.", "CORRUPT_BITE", "EMBER"));
        register(move("Infection Spike", "VIRUS", MoveDefinition.Role.CONTROL, 16, 15, 0.48F, "CORRUPTED", "Plants an unstable payload that weakens recovery.", "INFECTION", "EMBER"));
        register(move("Crash Loop", "VIRUS", MoveDefinition.Role.ATTACK, 25, 19, 0.18F, "UNSTABLE", "Repeated faults force the opposing process into a crash cycle.", "CRASH_LOOP", "STATIC"));
        register(move("Malware Bloom", "VIRUS", MoveDefinition.Role.ATTACK, 32, 26, 0.36F, "CORRUPTED", "A volatile payload blooms across the battlefield.", "MALWARE_BLOOM", "EMBER"));

        register(move("Byte Bash", "BYTE", MoveDefinition.Role.ATTACK, 23, 13, 0.14F, "ROOTED", "A dense compiled strike with excellent raw disruption.", "BYTE_BASH", "FLORA"));
        register(move("Compile Guard", "BYTE", MoveDefinition.Role.GUARD, 9, 11, 0.32F, "ROOTED", "Compiles a temporary shell around the active Beast.", "COMPILE_GUARD", "FLORA"));
        register(move("Buffer Break", "BYTE", MoveDefinition.Role.CONTROL, 17, 16, 0.50F, "EXPOSED", "Overruns the opponent's buffer and opens a Bind window faster.", "BUFFER_BREAK", "STATIC"));
        register(move("Hardcode Rush", "BYTE", MoveDefinition.Role.ATTACK, 30, 24, 0.22F, "ROOTED", "Commits a brutal hardcoded charge that resists interruption.", "HARDCODE_RUSH", "FLORA"));

        register(move("Bit Cutter", "BIT", MoveDefinition.Role.ATTACK, 19, 10, 0.20F, "EXPOSED", "Slices the signal into precise one-bit fragments.", "BIT_CUTTER", "STATIC"));
        register(move("Parity Lock", "BIT", MoveDefinition.Role.CONTROL, 12, 13, 0.62F, "LOCKED", "Forces parity alignment and briefly locks the target process.", "PARITY_LOCK", "MYSTIC"));
        register(move("Binary Rush", "BIT", MoveDefinition.Role.ATTACK, 24, 17, 0.24F, "EXPOSED", "Alternating zero-one strikes arrive too quickly to fully guard.", "BINARY_RUSH", "STATIC"));
        register(move("Zero Trace", "BIT", MoveDefinition.Role.CONTROL, 18, 21, 0.64F, "UNSTABLE", "Drops the Beast's trace before reappearing at the target checksum.", "ZERO_TRACE", "MYSTIC"));

        register(move("Arc Pulse", "PULSE", MoveDefinition.Role.ATTACK, 21, 12, 0.28F, "STATIC", "Fires a narrow pulse arc that can interrupt the target.", "ARC_PULSE", "STATIC"));
        register(move("Signal Burst", "PULSE", MoveDefinition.Role.CONTROL, 15, 14, 0.52F, "STATIC", "Floods the local band with a disruptive signal burst.", "SIGNAL_BURST", "STATIC"));
        register(move("Overclock", "PULSE", MoveDefinition.Role.ATTACK, 27, 20, 0.20F, "OVERHEATED", "Pushes the active process beyond safe clock speed for one strike.", "OVERCLOCK", "EMBER"));
        register(move("Static Loop", "PULSE", MoveDefinition.Role.CONTROL, 20, 22, 0.68F, "STATIC", "Loops charge through the arena and amplifies Static Rift pressure.", "STATIC_LOOP", "STATIC"));

        register(move("Phase Shift", "VARIABLE", MoveDefinition.Role.GUARD, 10, 12, 0.32F, "PHASED", "Moves the Beast half a frame out of phase to soften the next hit.", "PHASE_SHIFT", "MYSTIC"));
        register(move("Wildcard Hex", "VARIABLE", MoveDefinition.Role.CONTROL, 14, 15, 0.58F, "UNSTABLE", "Injects a wildcard into the target's active state.", "WILDCARD", "MYSTIC"));
        register(move("Flux Veil", "VARIABLE", MoveDefinition.Role.GUARD, 12, 16, 0.44F, "PHASED", "Builds a shifting veil that is difficult to read twice.", "FLUX_VEIL", "MYSTIC"));
        register(move("Variable Storm", "VARIABLE", MoveDefinition.Role.ATTACK, 31, 25, 0.30F, "UNSTABLE", "A chaotic state storm that becomes sharper at night.", "VARIABLE_STORM", "MYSTIC"));

        register(move("Core Strike", "CORE", MoveDefinition.Role.ATTACK, 20, 11, 0.12F, "UNSTABLE", "A dependable system-level strike without affinity penalties.", "CORE_STRIKE", "ANY"));
        register(move("Kernel Guard", "CORE", MoveDefinition.Role.GUARD, 9, 11, 0.26F, "LOCKED", "Raises a kernel barrier before user-space damage can land.", "KERNEL_GUARD", "ANY"));
        register(move("System Reset", "CORE", MoveDefinition.Role.CONTROL, 13, 15, 0.50F, "UNSTABLE", "Forces a partial reset and clears the opponent's rhythm.", "SYSTEM_RESET", "ANY"));
        register(move("Root Access", "CORE", MoveDefinition.Role.ATTACK, 28, 23, 0.22F, "EXPOSED", "Escalates privileges long enough to strike the deepest layer.", "ROOT_ACCESS", "MYSTIC"));

        // From here on, the entries back the names in processClassMoves. Several reuse an existing
        // visual effect, for example Kernel Shell reuses KERNEL_GUARD, while keeping their own
        // stats.
        register(move("Kernel Shell", "CORE", MoveDefinition.Role.GUARD, 8, 10, 0.35F, "LOCKED", "Drops into kernel space and absorbs the next burst of user-space pressure.", "KERNEL_GUARD", "ANY"));
        register(move("Panic Handler", "CORE", MoveDefinition.Role.CONTROL, 14, 15, 0.42F, "UNSTABLE", "Catches a critical fault and throws the opponent's execution path off rhythm.", "SYSTEM_RESET", "MYSTIC"));

        // Mesh Relay is registered under PULSE even though the NODE class also offers Sync Beacon,
        // which is CORE. A move's attribute is set here, not derived from its class.
        register(move("Mesh Relay", "PULSE", MoveDefinition.Role.CONTROL, 13, 13, 0.40F, "STATIC", "Relays a disruptive signal through nearby nodes before converging on the target.", "SIGNAL_BURST", "STATIC"));
        register(move("Sync Beacon", "CORE", MoveDefinition.Role.GUARD, 8, 11, 0.30F, "LOCKED", "Broadcasts a stable synchronization beacon that reinforces the active process.", "CHECKSUM", "ANY"));
        register(move("Prefetch", "DATA", MoveDefinition.Role.CONTROL, 12, 10, 0.35F, "EXPOSED", "Reads the next movement early and loads the answer before the target commits.", "CACHE_WAVE", "AQUA"));
        register(move("Cache Hit", "DATA", MoveDefinition.Role.ATTACK, 22, 14, 0.18F, "SOAKED", "Reuses a hot cached pattern for an efficient high-speed strike.", "DATA_SURGE", "AQUA"));
        register(move("Thread Rush", "BIT", MoveDefinition.Role.ATTACK, 21, 11, 0.18F, "EXPOSED", "Spawns a short-lived execution thread that attacks before the main process catches up.", "BINARY_RUSH", "STATIC"));
        register(move("Race Condition", "VARIABLE", MoveDefinition.Role.CONTROL, 13, 14, 0.48F, "UNSTABLE", "Forces two conflicting state changes to land at nearly the same instant.", "ZERO_TRACE", "MYSTIC"));
        register(move("Glitch Step", "VARIABLE", MoveDefinition.Role.CONTROL, 14, 12, 0.50F, "PHASED", "Skips a visual frame and reappears inside the opponent's timing window.", "PHASE_SHIFT", "MYSTIC"));
        register(move("Artifact Burst", "VIRUS", MoveDefinition.Role.ATTACK, 23, 16, 0.25F, "CORRUPTED", "Explodes corrupted rendering artifacts into a short-range burst.", "CRASH_LOOP", "EMBER"));
        register(move("Port Shift", "VARIABLE", MoveDefinition.Role.GUARD, 9, 10, 0.34F, "PHASED", "Reroutes the active process through another port for a brief defensive phase shift.", "PHASE_SHIFT", "MYSTIC"));
        register(move("Handshake", "DATA", MoveDefinition.Role.CONTROL, 13, 12, 0.44F, "LOCKED", "Forces a protocol handshake and locks the target while both sides synchronize.", "CHECKSUM", "AQUA"));
        register(move("Buffer Wall", "BYTE", MoveDefinition.Role.GUARD, 8, 9, 0.34F, "ROOTED", "Allocates a thick temporary buffer that catches incoming pressure before it reaches the core.", "COMPILE_GUARD", "FLORA"));
        register(move("Backpressure", "BYTE", MoveDefinition.Role.CONTROL, 15, 14, 0.46F, "EXPOSED", "Fills the target's processing queue until its weak points are forced into the open.", "BUFFER_BREAK", "STATIC"));
        register(move("Stack Overflow", "VIRUS", MoveDefinition.Role.ATTACK, 27, 19, 0.22F, "UNSTABLE", "Pushes one frame too many and turns accumulated momentum into a violent overflow.", "MALWARE_BLOOM", "EMBER"));
        register(move("Push Frame", "BYTE", MoveDefinition.Role.ATTACK, 20, 11, 0.16F, "ROOTED", "Pushes another combat frame onto the stack and drives forward with compiled force.", "BYTE_BASH", "FLORA"));
        register(move("Packet Storm", "DATA", MoveDefinition.Role.ATTACK, 24, 16, 0.24F, "EXPOSED", "Splits the payload into a storm of small packets that converge on one checksum.", "PACKET_BEAM", "AQUA"));
        register(move("Route Trace", "BIT", MoveDefinition.Role.CONTROL, 13, 12, 0.42F, "LOCKED", "Traces every hop to the target and closes off its clean escape route.", "PARITY_LOCK", "STATIC"));
        register(move("Hash Lock", "BIT", MoveDefinition.Role.CONTROL, 12, 11, 0.56F, "LOCKED", "Pins the current state to a hash and punishes any attempt to change it.", "PARITY_LOCK", "MYSTIC"));
        register(move("Collision", "VARIABLE", MoveDefinition.Role.ATTACK, 25, 17, 0.22F, "UNSTABLE", "Forces two distinct states into the same hash space and detonates the collision.", "WILDCARD", "MYSTIC"));
        register(move("Logic Gate", "CORE", MoveDefinition.Role.GUARD, 8, 10, 0.30F, "LOCKED", "Routes the next incoming action through a strict defensive logic gate.", "KERNEL_GUARD", "ANY"));
        register(move("Branch Predict", "CORE", MoveDefinition.Role.CONTROL, 14, 12, 0.38F, "EXPOSED", "Predicts the opponent's next branch and attacks the path before it is taken.", "CHECKSUM", "ANY"));
    }
}
