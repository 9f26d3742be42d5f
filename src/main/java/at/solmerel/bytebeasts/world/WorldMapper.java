/*
 * Raw Function that picks a conversion by kind: ids and names from definitions, beasts and eggs,
 * localized labels for condition keys and phenomena, and fresh sets. The argument must be the type
 * the kind expects, or the cast throws ClassCastException.
 */
package at.solmerel.bytebeasts.world;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Egg;
import at.solmerel.bytebeasts.model.Item;

import java.util.HashSet;
import java.util.Locale;
import java.util.function.Function;

import app.screens.BeastCollectionScreen;
import text.KeyBuilder;
import text.Strings;

public final class WorldMapper implements Function {
    public final int kind;

    public WorldMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 0: return WorldService.riftDefinitionId((RiftDefinition) value);
            case 1: return WorldService.beastId((Beast) value);
            case 2: return KeyBuilder.label("biome.", (String) value);
            case 3: return KeyBuilder.label("field.", (String) value);
            case 4: return KeyBuilder.label("daypart.", (String) value);
            case 5: return KeyBuilder.label("weather.", (String) value);
            // The lookup key is the prefix plus the lower-cased phenomenon; the humanized raw
            // value is passed as the second argument, and raw must not be null.
            case 6: {
                String raw = (String) value;
                return Strings.get(
                    AlphanumericFieldFilter.concatStrings("battle.phenomenon.", raw.toLowerCase(Locale.ROOT)),
                    KeyBuilder.humanize(raw));
            }
            case 7: return ((Beast) value).displayName;
            case 8: return BeastCollectionScreen.valueOrDefault(((Beast) value).id, "");
            case 9: return ((Beast) value).displayName;
            case 10: return ((Beast) value).id;
            // Kinds 11 to 14 ignore the argument and return a new empty set on every call.
            case 11: return new HashSet<>();
            case 12: return new HashSet<>();
            case 13: return new HashSet<>();
            case 14: return new HashSet<>();
            case 15: return ((Beast) value).id;
            case 16: return ((Egg) value).id;
            case 17: return ((Egg) value).id;
            default: {
                // Falls back to the item id when there is no display name.
                Item item = (Item) value;
                return item.displayName == null ? item.id : item.displayName;
            }
        }
    }
}
