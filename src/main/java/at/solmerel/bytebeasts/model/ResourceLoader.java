/*
 * Loads game content from JSON files into shared static maps keyed by id, then overlays localized
 * text on the loaded objects. loadAll is the entry point: it loads both alias tables, then the
 * items, beasts, eggs and rifts, and runs localize last, after every map is filled. Old ids are
 * mapped to current ones through the alias tables, which are keyed by a hashed form of the old id.
 * Localized fields keep their original text in a side table, so localize can run again without
 * translating text it has already translated.
 */
package at.solmerel.bytebeasts.model;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.world.RiftDefinition;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import text.Strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ResourceLoader {
    /**
     * These maps are public, static and mutable, and other code shares them. Each load method
     * clears its own map before refilling it.
     */
    public static Map<String, Beast> beasts = new HashMap();
    public static Map<String, String> eggAliases = new HashMap();
    public static Map<String, Egg> eggs = new HashMap();
    public static Map<String, Item> items = new HashMap();
    /**
     * Holds the text each localization key had before localize first replaced it, so later passes
     * still start from the source text.
     */
    private static final Map<String, String> originals = new HashMap();
    public static Map<String, RiftDefinition> rifts = new HashMap();

    /**
     * Pulls the key that loadFolder stores each parsed object under.
     */
    public interface IdOf<T> {
        String id(T t);
    }

    public static String beastId(Beast beast) {
        return beast.id;
    }

    public static Map<String, String> beastAliases = new HashMap();

    public static String riftId(RiftDefinition rift) {
        return rift.id;
    }

    public static String eggId(Egg egg) {
        return egg.id;
    }

    public static String itemId(Item item) {
        return item.id;
    }

    public static String expeditionDescription(ExpeditionDefinition expedition) {
        // Returns an empty string for a null expedition; otherwise it looks up
        // "expedition.<id>.desc" and falls back to the raw description.
        return expedition == null ? "" : Strings.get("expedition." + expedition.id + ".desc", expedition.description);
    }

    public static String expeditionName(ExpeditionDefinition expedition) {
        return expedition == null ? "" : Strings.get("expedition." + expedition.id + ".name", expedition.displayName);
    }

    /**
     * Hashes the id's UTF-8 bytes with SHA-1 and writes each byte as two lowercase hex digits,
     * giving 40 characters for the 20-byte digest. Only the first 20 characters are kept, which
     * covers the first 10 bytes. This is the form the alias files use as keys.
     */
    public static String legacyKey(String logicalId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(logicalId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", Byte.valueOf(b)));
            }
            return sb.substring(0, 20);
        } catch (Exception exception) {
            // If the digest cannot be computed, the id itself is returned, so the alias lookup
            // then simply misses.
            return logicalId;
        }
    }

    /**
     * Unknown JSON keys are skipped instead of failing the parse, so extra fields in a content
     * file don't drop the whole object.
     */
    private static Json lenientJson() {
        Json json = new Json();
        json.setIgnoreUnknownFields(true);
        return json;
    }

    public static void loadAll() {
        // Clearing here means a full reload captures the source text of the fresh objects again,
        // rather than reusing text from objects that were replaced.
        originals.clear();
        loadBeastAliases();
        loadEggAliases();
        loadItems();
        loadBeasts();
        loadEggs();
        loadRifts();
        localize();
    }

    private static void loadBeastAliases() {
        beastAliases.clear();
        FileHandle file = Gdx.files.internal("migrations/beast_id_aliases.json");
        if (file.exists()) {
            try {
                // The file is parsed completely before the loop starts, so a parse error leaves
                // the map empty. A missing file also leaves it empty.
                JsonValue entry = new JsonReader().parse(file).child; // parse alias map
                while (entry != null) {
                    // Only named entries with string values are kept. Entries with other value
                    // types are skipped without logging.
                    if (entry.name != null && entry.isString()) {
                        beastAliases.put(entry.name, entry.asString());
                    }
                    entry = entry.next;
                }
            } catch (Exception exception) {
                Gdx.app.error("ByteBeasts", "Could not load Beast id migration aliases.", exception);
            }
        }
    }

    private static void loadBeasts() {
        loadFolder("beasts", Beast.class, beasts, new IdExtractor(2));
    }

    private static void loadEggAliases() {
        eggAliases.clear();
        FileHandle file = Gdx.files.internal("migrations/rift_seed_id_aliases.json");
        if (file.exists()) {
            try {
                JsonValue entry = new JsonReader().parse(file).child; // parse alias map
                while (entry != null) {
                    if (entry.name != null && entry.isString()) {
                        eggAliases.put(entry.name, entry.asString());
                    }
                    entry = entry.next;
                }
            } catch (Exception exception) {
                Gdx.app.error("ByteBeasts", "Could not load Rift Seed id migration aliases.", exception);
            }
        }
    }

    private static void loadEggs() {
        loadFolder("eggs", Egg.class, eggs, new IdExtractor(0));
    }

    /**
     * Reads every .json file in the internal folder into the target map. A later file with the
     * same id overwrites the earlier one.
     */
    private static <T> void loadFolder(String path, Class<T> type, Map<String, T> target, IdOf<T> idOf) {
        target.clear();
        Json json = lenientJson();
        FileHandle[] files;
        try {
            files = Gdx.files.internal(path).list(".json");
        } catch (Exception exception) {
            Gdx.app.error("ByteBeasts", "Could not list " + path, exception);
            // If the folder can't be listed, the map stays cleared and empty, and only an error is
            // logged.
            return;
        }
        for (FileHandle file : files) {
            try {
                T item = json.fromJson(type, file);
                String id = item == null ? null : idOf.id(item);
                // An object that parses to null, has a null id or a blank id (for example "  ") is
                // dropped silently. A file that fails to parse is logged and skipped, and the
                // remaining files still load.
                if (id != null && !isBlank(id)) {
                    target.put(id, item);
                }
            } catch (Exception e) {
                Gdx.app.error("ByteBeasts", "Skipping broken content file " + file.path(), e);
            }
        }
    }

    private static void loadItems() {
        loadFolder("items", Item.class, items, new IdExtractor(1));
    }

    private static void loadRifts() {
        loadFolder("rifts", RiftDefinition.class, rifts, new IdExtractor(3));
    }

    /**
     * Walks each loaded map and, for each object with an id, rewrites fields from keys such as
     * "item.<id>.name". Objects whose id is null keep their text unchanged.
     */
    public static void localize() {
        for (Beast beast : beasts.values()) {
            if (beast != null && beast.id != null) {
                String key = "beast." + beast.id + ".";
                beast.description = localized(AlphanumericFieldFilter.concatStrings(key, "desc"), beast.description);
                beast.behavior = localized(AlphanumericFieldFilter.concatStrings(key, "behavior"), beast.behavior);
                beast.fieldNote = localized(AlphanumericFieldFilter.concatStrings(key, "note"), beast.fieldNote);
            }
        }
        for (Egg egg : eggs.values()) {
            if (egg != null && egg.id != null) {
                String key = "egg." + egg.id + ".";
                egg.displayName = localized(AlphanumericFieldFilter.concatStrings(key, "name"), egg.displayName);
                egg.description = localized(AlphanumericFieldFilter.concatStrings(key, "desc"), egg.description);
            }
        }
        for (Item item : items.values()) {
            if (item != null && item.id != null) {
                String key = "item." + item.id + ".";
                item.displayName = localized(AlphanumericFieldFilter.concatStrings(key, "name"), item.displayName);
                item.description = localized(AlphanumericFieldFilter.concatStrings(key, "desc"), item.description);
            }
        }
        for (RiftDefinition rift : rifts.values()) {
            if (rift != null && rift.id != null) {
                String key = "rift." + rift.id + ".";
                rift.displayName = localized(AlphanumericFieldFilter.concatStrings(key, "name"), rift.displayName);
                rift.description = localized(AlphanumericFieldFilter.concatStrings(key, "desc"), rift.description);
            }
        }
    }

    private static String localized(String key, String fallback) {
        // On the first call for a key the current field value is stored as the original. Later
        // calls swap in that stored value, so a second localize translates from the source text,
        // not from the previous translation.
        if (originals.containsKey(key)) {
            fallback = originals.get(key);
        } else {
            originals.put(key, fallback);
        }
        // A null original stays null; otherwise the lookup falls back to the original text.
        return fallback == null ? null : Strings.get(key, fallback);
    }

    public static String originalText(String key) {
        return originals.get(key);
    }

    /**
     * Gives "" when there is no beast or no passive, and the raw passive when the id is null;
     * otherwise it looks up "beast.<id>.passive". This text does not pass through the originals
     * table.
     */
    public static String passiveText(Beast beast) {
        return beast == null || beast.passive == null ? "" : beast.id == null ? beast.passive : Strings.get("beast." + beast.id + ".passive", beast.passive);
    }

    /**
     * Ids that are null, blank or already known are returned as they are. Only unknown ids are
     * hashed and looked up in the alias table, and an id with no alias comes back unchanged.
     */
    public static String resolveBeastId(String id) {
        if (id == null || isBlank(id) || beasts.containsKey(id)) {
            return id;
        }
        String alias = beastAliases.get(legacyKey(id));
        return alias != null ? alias : id;
    }

    public static String resolveEggId(String id) {
        if (id == null || isBlank(id) || eggs.containsKey(id)) {
            return id;
        }
        String alias = eggAliases.get(legacyKey(id));
        return alias != null ? alias : id;
    }

    // True when the text holds only whitespace code points (or nothing).
    private static boolean isBlank(String text) {
        int length = text.length();
        int codePoint;
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }
}
