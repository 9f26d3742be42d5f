/*
 * Turns a beast's process class into battle modifiers. Each rule first passes the class through
 * normalize, so a null or unknown class behaves as LOGIC, and then returns a fixed bonus,
 * multiplier, starting resource or text for that class. The methods keep no state and do not
 * depend on each other's call order.
 */
package at.solmerel.bytebeasts.battle;

import at.solmerel.bytebeasts.model.Beast;

import java.util.Locale;

import text.KeyBuilder;
import text.Strings;

public final class ProcessClassRules {
    private ProcessClassRules() {
    }

    public static float critBonus(Beast beast, boolean firstTurn) {
        String c = of(beast);
        // These values are flat additions, not multipliers; HASH gets its bonus on every turn,
        // THREAD only on the first.
        if ("HASH".equals(c)) return 0.07f;
        if ("THREAD".equals(c) && firstTurn) return 0.04f;
        return 0f;
    }

    /**
     * Localized class description; English fallback when no translation is available.
     */
    public static String description(String processClass) {
        String c = normalize(processClass);
        // Lookup order: class-specific key, then built-in English when the result is missing or
        // empty.
        String s = Strings.get(KeyBuilder.prefixedKey("process.", c) + ".desc", null);
        // An empty translation counts as missing, so a blank entry falls back to the built-in
        // English text.
        return s == null || s.isEmpty() ? englishDescription(c) : s;
    }

    private static String englishDescription(String c) {
        return switch (c) {
            case "PACKET" -> "Ranged striker. ATTACK techniques deal extra damage.";
            case "THREAD" -> "Fast execution path. The first technique in battle hits harder and crits more often.";
            case "HASH" -> "Precision tactician. Higher critical chance and stronger status checks.";
            case "NODE" -> "Network support. Starts battle with 1 Focus and control techniques land statuses more often.";
            case "KERNEL" -> "Core defender. Softens the first heavy hit and Focus restores extra SP.";
            case "PORT" -> "Link specialist. Starts battle with +12 SP and its first technique hits harder.";
            case "CACHE" -> "Sustain specialist. Focus restores extra SP.";
            case "STACK" -> "Combo bruiser. Starts with 1 Momentum; each Momentum stack adds technique damage.";
            case "BUFFER" -> "Tank. Absorbs a large part of the first incoming hit and strengthens Guard techniques.";
            case "GLITCH" -> "Disruptor. Techniques inflict statuses more often; control techniques hit harder.";
            // normalize turns every unrecognised class into LOGIC, so this default is the LOGIC
            // text.
            default -> "Balanced execution. Attribute disadvantages are softened.";
        };
    }

    public static int entryFocus(Beast beast) {
        return "NODE".equals(of(beast)) ? 1 : 0;
    }

    public static int entryMomentum(Beast beast) {
        return "STACK".equals(of(beast)) ? 1 : 0;
    }

    public static int entryStamina(Beast beast) {
        return "PORT".equals(of(beast)) ? 12 : 0;
    }

    public static String family(String c) {
        return switch (normalize(c)) {
            case "KERNEL", "STACK", "BUFFER" -> "POWER";
            case "THREAD", "PORT", "GLITCH" -> "AGILE";
            // LOGIC, PACKET, HASH, NODE and CACHE all land here, as do unknown names, since they
            // normalize to LOGIC.
            default -> "TACTICAL";
        };
    }

    public static int focusStaminaBonus(Beast beast) {
        return switch (of(beast)) {
            case "KERNEL" -> 4;
            case "CACHE" -> 10;
            case "NODE" -> 6;
            default -> 0;
        };
    }

    public static float incomingFirstHitMultiplier(Beast beast) {
        return switch (of(beast)) {
            // A factor below 1 reduces damage: an incoming 50 becomes 44 for KERNEL and 40 for
            // BUFFER.
            case "KERNEL" -> 0.88f;
            case "BUFFER" -> 0.80f;
            default -> 1f;
        };
    }

    public static String normalize(String className) {
        // Trimming and upper-casing in the ROOT locale let " hash " match HASH whatever the device
        // locale is.
        String c = className == null ? "" : className.trim().toUpperCase(Locale.ROOT);
        return switch (c) {
            case "PACKET", "THREAD", "HASH", "NODE", "KERNEL", "PORT", "CACHE", "STACK", "BUFFER", "GLITCH" -> c;
            default -> "LOGIC";
        };
    }

    public static String of(Beast beast) {
        // A null beast counts as LOGIC, so every rule here accepts a null beast without failing.
        return beast == null ? "LOGIC" : normalize(beast.processClass);
    }

    public static float outgoingMultiplier(Beast beast, MoveDefinition move, boolean firstTurn, int attackerMomentum) {
        String c = of(beast);
        float m = 1f;
        // The class is a single value, so at most one of these branches applies and bonuses from
        // different classes never combine.
        if ("THREAD".equals(c) && firstTurn) m *= 1.12f;
        if ("PACKET".equals(c) && move != null && move.role == MoveDefinition.Role.ATTACK) m *= 1.08f;
        if ("GLITCH".equals(c) && move != null && move.role == MoveDefinition.Role.CONTROL) m *= 1.06f;
        if ("BUFFER".equals(c) && move != null && move.role == MoveDefinition.Role.GUARD) m *= 1.10f;
        // Momentum is clamped to 0..3, so STACK gains 4 percent per stack up to 1.12: momentum 5
        // gives 1 + 0.04*3 = 1.12, and negative momentum gives 1.
        if ("STACK".equals(c)) m *= 1f + (0.04f * Math.min(3, Math.max(0, attackerMomentum)));
        if ("PORT".equals(c) && firstTurn) m *= 1.06f;
        return m;
    }

    public static float softenDisadvantage(Beast beast, float typeMultiplier) {
        // Only disadvantages are raised, to at least 0.88: for LOGIC, 0.5 becomes 0.88, 0.9 stays
        // 0.9, and neutral or favourable values pass through unchanged.
        if ("LOGIC".equals(of(beast)) && typeMultiplier < 1f) return Math.max(0.88f, typeMultiplier);
        return typeMultiplier;
    }

    public static float statusBonus(Beast beast, MoveDefinition move) {
        String c = of(beast);
        // GLITCH gets its bonus for any move role, and it returns before the CONTROL-only checks
        // below.
        if ("GLITCH".equals(c)) return 0.12f;
        if ("HASH".equals(c) && move != null && move.role == MoveDefinition.Role.CONTROL) return 0.06f;
        if ("NODE".equals(c) && move != null && move.role == MoveDefinition.Role.CONTROL) return 0.03f;
        return 0f;
    }
}
