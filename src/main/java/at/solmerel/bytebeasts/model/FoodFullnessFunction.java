/*
 * Maps an Item to an int through PlayerData.foodFullness; an argument that is not an Item throws
 * ClassCastException at the cast.
 */
package at.solmerel.bytebeasts.model;

import java.util.function.ToIntFunction;

// Method signature implemented: int applyAsInt(Object).
public final class FoodFullnessFunction implements ToIntFunction {
    @Override
    public final int applyAsInt(Object obj) {
        return PlayerData.foodFullness((Item) obj);
    }
}
