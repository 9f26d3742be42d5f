package at.solmerel.bytebeasts.model;

import java.util.function.Function;

// Method signature implemented: Object apply(Object).
public final class PlayerDataFunction implements Function {
    /**
     * kind picks the PlayerData mapping. 0 is beast id, 1 is area id, 2 is beast, 3 is item, 4 is
     * trace beast id, and any other value is mapFoodItem. Inputs of the wrong type throw on cast.
     */
    public final int kind;

    public PlayerDataFunction(int kind) {
        this.kind = kind;
    }

    /**
     * andThen and compose ignore kind and use the standard default composition.
     */
    @Override
    public final Function andThen(Function function) {
        switch (this.kind) {
            default:
                return Function.super.andThen(function);
        }
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                String beastId = (String) obj;
                return PlayerData.mapBeastId(beastId);
            case 1:
                String areaId = (String) obj;
                return PlayerData.mapAreaId(areaId);
            case 2:
                Beast beast = (Beast) obj;
                return PlayerData.mapBeast(beast);
            case 3:
                Item item = (Item) obj;
                return PlayerData.mapItem(item);
            case 4:
                String traceBeastId = (String) obj;
                return PlayerData.mapTraceBeastId(traceBeastId);
            default:
                Item foodItem = (Item) obj;
                return PlayerData.mapFoodItem(foodItem);
        }
    }

    @Override
    public final Function compose(Function function) {
        switch (this.kind) {
            default:
                return Function.super.compose(function);
        }
    }
}
