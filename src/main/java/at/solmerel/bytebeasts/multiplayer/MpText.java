/*
 * Turns server disconnect and error codes into localized text through Strings. Each code is
 * trimmed and lower-cased to build a lookup key, and a blank code gets a generic text.
 */
package at.solmerel.bytebeasts.multiplayer;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;

import java.util.Locale;

import text.Strings;

/** Localized text helpers shared by the multiplayer UI. */
public final class MpText {

    private MpText() {}

    /** Maps disconnect codes to translated text. */
    public static String closed(String code) {
        if (isBlank(code)) return Strings.get("mp.closed.room_gone");
        // Locale.ROOT lower-casing gives the same key under every default locale. For example "
        // ROOM_FULL " contributes the suffix room_full.
        String key = AlphanumericFieldFilter.concatStrings("mp.closed.", code.trim().toLowerCase(Locale.ROOT));
        return Strings.get(key, Strings.get("mp.closed.room_gone"));
    }

    /** Maps error codes to translated text. */
    public static String error(String code) {
        if (isBlank(code)) return Strings.get("mp.error.generic");
        String key = AlphanumericFieldFilter.concatStrings("mp.error.", code.trim().toLowerCase(Locale.ROOT));
        return Strings.get(key, Strings.get("mp.error.generic"));
    }

    public static String error(String code, MultiplayerClient client) {
        // TEAM_OVER_BUDGET matches in any case but needs a non-null client, whose teamPowerBudget
        // fills the formatted message. Otherwise the plain lookup is used.
        if ("TEAM_OVER_BUDGET".equalsIgnoreCase(code) && client != null) {
            return Strings.format("mp.error.team_over_budget", client.teamPowerBudget());
        }
        return error(code);
    }

    /** True for null or whitespace-only text. */
    private static boolean isBlank(String s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (!Character.isWhitespace(cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }
}
