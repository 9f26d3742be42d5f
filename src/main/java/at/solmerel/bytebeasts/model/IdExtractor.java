/*
 * Adapts ResourceLoader's id getters to its IdOf interface, so that loadFolder can key each parsed
 * content object by its id. The kind fixes the getter: 0 is egg, 1 is item, 2 is beast and any
 * other value is rift. An object of another type throws at the cast.
 */
package at.solmerel.bytebeasts.model;

import at.solmerel.bytebeasts.world.RiftDefinition;

// Method signature implemented: String id(Object).
public final class IdExtractor implements ResourceLoader.IdOf {
    public final int kind;

    public IdExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final String id(Object obj) {
        switch (this.kind) {
            case 0:
                Egg egg = (Egg) obj;
                return ResourceLoader.eggId(egg);
            case 1:
                Item item = (Item) obj;
                return ResourceLoader.itemId(item);
            case 2:
                Beast beast = (Beast) obj;
                return ResourceLoader.beastId(beast);
            default:
                RiftDefinition rift = (RiftDefinition) obj;
                return ResourceLoader.riftId(rift);
        }
    }
}
