/*
 * Raw ToIntFunction that picks by kind: 0 and 1 give WorldService distance keys for encounters,
 * and any other kind gives an item's inventory category index; a value of the wrong type throws
 * ClassCastException.
 */
package at.solmerel.bytebeasts.world;

import at.solmerel.bytebeasts.model.Item;

import java.util.function.ToIntFunction;

import app.screens.InventoryScreen;

public final class WorldIntMapper implements ToIntFunction {
    public final int kind;

    public WorldIntMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object value) {
        switch (kind) {
            case 0: return WorldService.encounterDistanceKey((RiftEncounter) value);
            case 1: return WorldService.encounterDistanceSortKey((RiftEncounter) value);
            default: return InventoryScreen.categoryIndex((Item) value);
        }
    }
}
