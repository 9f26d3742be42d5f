/*
 * Tests beasts in three ways, picked by kind. Kind 0 matches a beast whose id equals the operand
 * beast's id. Kind 1 is true for a list that holds no beast with that id, and reuses kind 0 for
 * each element. Any other kind passes the operand as a filter string to PlayerData.matchesFilter.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;

import java.util.List;
import java.util.function.Predicate;

public final class BeastPredicate implements Predicate {
    public final int kind;
    public final Object operand;

    public BeastPredicate(int kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                // Compares ids instead of object identity, so two different Beast objects with the
                // same id match.
                return ((Beast) value).id.equals(((Beast) operand).id);
            case 1:
                // Kind 1 expects a List of beasts as the value and a Beast as the operand. An
                // empty list yields true.
                return ((List<Beast>) value).stream().noneMatch(new BeastPredicate(0, (Beast) operand));
            default:
                // Here the operand must be a String and the value a Beast, or the casts throw
                // ClassCastException.
                return PlayerData.matchesFilter((String) operand, (Beast) value);
        }
    }
}
