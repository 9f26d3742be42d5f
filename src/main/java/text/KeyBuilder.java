package text;

import java.util.Locale;

/** Text keys built from a prefix and a raw value ("type." + "DATA" is "type.data"), and their labels. */
public final class KeyBuilder {

    private KeyBuilder() { }

    /** The key: the prefix and the value in lower case; a missing value reads as "unknown". */
    public static String prefixedKey(String prefix, String value) {
        return prefix + (value == null || value.isBlank() ? "unknown" : value.trim().toLowerCase(Locale.ROOT));
    }

    /** The localized label of a prefixed value, or the value made readable when the key has no text. */
    public static String label(String prefix, String value) {
        return Strings.get(prefixedKey(prefix, value), humanize(value));
    }

    /** A readable form of an id: "healing_berry" becomes "Healing Berry". */
    public static String humanize(String id) {
        if (id == null || id.isBlank()) return "";
        StringBuilder out = new StringBuilder();
        for (String word : id.trim().split("[_\\-\\s]+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /** A region's localized name; region names are English display names. */
    public static String regionLabel(String region) {
        if (region == null || region.isBlank()) return "";
        return Strings.get(prefixedKey("region.", region.replace(' ', '_')), region);
    }

    /** The localized name of a passive ("Bitshield: blocks ..." names "Bitshield"). */
    public static String passiveName(String passive) {
        if (passive == null || passive.isBlank()) return "";
        int colon = passive.indexOf(':');
        String name = (colon > 0 ? passive.substring(0, colon) : passive).trim();
        return Strings.get(prefixedKey("passive.", name.replace(' ', '_')), name);
    }

    /** What a battle field does, as one short line. */
    public static String fieldHint(String field) {
        String key = prefixedKey("field_rule.", field);
        return Strings.get(key, Strings.get("field_rule.neutral"));
    }
}
