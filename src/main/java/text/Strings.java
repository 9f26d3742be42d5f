package text;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.I18NBundle;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The game's texts: an I18NBundle at {@code i18n/strings} (English; values use {0} placeholders) and
 * {@code i18n/strings_de} (German), loaded on first use for the current language. Languages without
 * a file of their own fall back to English.
 */
public final class Strings {

    public static final String BUNDLE = "i18n/strings";

    /** Locale of the chosen language; also used for number and date formatting. */
    public static Locale locale = Locale.getDefault();

    private static I18NBundle bundle;

    private Strings() { }

    /** Language tag "system", "en" or "de"; the bundle is reloaded on the next lookup. */
    public static void setLanguage(String tag) {
        locale = tag == null || tag.isBlank() || "system".equals(tag) ? Locale.getDefault() : Locale.forLanguageTag(tag);
        bundle = null;
    }

    private static I18NBundle bundle() {
        if (bundle == null && Gdx.files != null) {
            try {
                I18NBundle.setSimpleFormatter(true);
                // English is the base file, asked for as the root locale: otherwise I18NBundle would
                // try the machine's own language next and pick, say, German on a German machine.
                bundle = I18NBundle.createBundle(Gdx.files.internal(BUNDLE),
                        "en".equals(locale.getLanguage()) ? Locale.ROOT : locale, "UTF-8");
            } catch (MissingResourceException e) {
                Gdx.app.error("Strings", "no text bundle at " + BUNDLE);
            }
        }
        return bundle;
    }

    /** The key's raw text, or null when the bundle or the key is missing. */
    private static String pattern(String key) {
        I18NBundle b = bundle();
        if (b == null || key == null) return null;
        try {
            return b.get(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public static boolean has(String key) {
        return pattern(key) != null;
    }

    /** The text for the key, or the key itself when it has none. */
    public static String get(String key) {
        return get(key, key);
    }

    /** The text for the key, or the fallback (which may be null) when it has none. */
    public static String get(String key, String fallback) {
        String text = pattern(key);
        return text != null ? text : fallback;
    }

    /** The key's text with {0}, {1}, ... replaced by the arguments; the key itself when it has none. */
    public static String format(String key, Object... args) {
        I18NBundle b = bundle();
        if (b == null || key == null) return key;
        try {
            return b.format(key, args);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String number(long value) {
        return NumberFormat.getIntegerInstance(locale).format(value);
    }

    /** Upper-case form of an already localized text, for eyebrows, buttons, chips and headings. */
    public static String upper(String text) {
        return text == null ? "" : text.toUpperCase(locale);
    }
}
