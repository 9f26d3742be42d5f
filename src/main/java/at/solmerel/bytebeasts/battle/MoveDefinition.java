/*
 * Holds one battle move's fixed stats and texts, and finds its localized name and description
 * through string keys built from the move name.
 */
package at.solmerel.bytebeasts.battle;

import java.util.Locale;

import text.Strings;

public final class MoveDefinition {
    public static final String IMPROVISED_DESCRIPTION = "An improvised digital technique.";

    public final String name;
    public final String type;
    public final Role role;
    public final int power;
    public final int staminaCost;
    public final float statusChance;
    public final String status;
    public final String shortDescription;
    public final String visualEffect;
    public final String fieldAffinity;

    public MoveDefinition(String name, String type, Role role, int power, int cost, float statusChance, String status,
            String shortDescription, String visualEffect, String fieldAffinity) {
        this.name = name;
        this.type = type;
        this.role = role;
        this.power = power;
        this.staminaCost = cost;
        this.statusChance = statusChance;
        this.status = status;
        this.shortDescription = shortDescription;
        this.visualEffect = visualEffect;
        this.fieldAffinity = fieldAffinity;
    }

    /** Localized description: translated text when present, otherwise the short description. */
    public String displayDescription() {
        // A null result means no translated description exists for this key, so the fallbacks
        // below apply.
        String canon = Strings.get("move." + key() + ".desc", null);
        if (canon != null) return canon;
        // Improvised move: translate the placeholder; leave other descriptions verbatim.
        if (IMPROVISED_DESCRIPTION.equals(shortDescription)) return Strings.get("battle.move.improvised");
        return shortDescription;
    }

    /** Localized name when present, raw name otherwise. */
    public String displayName() {
        // The raw name is passed as the lookup default, so a move with no translation still shows
        // its own name.
        return Strings.get("move." + key() + ".name", name);
    }

    /** Lookup key: lowercase, non-alphanumeric runs -> "_". */
    public String key() {
        // A null name gives an empty key, so lookups then use keys such as "move..name".
        if (name == null) return "";
        // Example: " Byte Storm! " trims to "Byte Storm!", lowercases to "byte storm!" and becomes
        // "byte_storm_"; a trailing symbol leaves a trailing underscore.
        return name.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    public enum Role { ATTACK, CONTROL, GUARD, FOCUS }
}
