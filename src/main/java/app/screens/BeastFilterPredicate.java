/*
 * Raw Function used as a beast filter: apply casts its argument to Beast and returns a boxed
 * Boolean, looking the beast's id up in the owner's game player data.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.ui.BaseScreen;

import java.util.function.Function;

/** Accepts beasts missing from the owned set (mode 0) or the favorite set (other modes). */
public final class BeastFilterPredicate implements Function {
    public final int mode;
    public final BaseScreen owner;

    public BeastFilterPredicate(BaseScreen owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public Object apply(Object value) {
        Beast beast = (Beast) value;
        return switch (mode) {
            // Mode 0 needs a BeastCollectionScreen owner and every other mode a RosterScreen; any
            // other owner fails the cast with ClassCastException.
            case 0 -> !((BeastCollectionScreen) owner).game.playerData.ownedBeasts.contains(beast.id);
            default -> !((RosterScreen) owner).game.playerData.favoriteBeasts.contains(beast.id);
        };
    }
}
