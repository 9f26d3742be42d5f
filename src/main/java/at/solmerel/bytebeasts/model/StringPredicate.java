/*
 * Tests a string in one of three ways picked by kind: two beast-id checks delegated to PlayerData,
 * or an inline whitespace-only check. The kind is fixed at construction. and, or and negate defer
 * to the Predicate defaults for every kind, so combined predicates behave just as the standard
 * ones do.
 */
package at.solmerel.bytebeasts.model;

import java.util.function.Predicate;

// Method signature implemented: boolean test(Object).
public final class StringPredicate implements Predicate {
    /**
     * kind picks the test. 0 checks favorite beast ids, 1 checks team beast ids, and any other
     * value is a blank-text check.
     */
    public final int kind;

    public StringPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final Predicate and(Predicate predicate) {
        switch (this.kind) {
            default:
                return Predicate.super.and(predicate);
        }
    }

    @Override
    public final Predicate negate() {
        switch (this.kind) {
            case 0:
                return Predicate.super.negate();
            case 1:
                return Predicate.super.negate();
            default:
                return Predicate.super.negate();
        }
    }

    @Override
    public final Predicate or(Predicate predicate) {
        switch (this.kind) {
            default:
                return Predicate.super.or(predicate);
        }
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                String beastId = (String) obj;
                return PlayerData.isUnknownBeastId(beastId);
            case 1:
                String teamId = (String) obj;
                return PlayerData.isMissingOrUnknownBeastId(teamId);
            default:
                // True when the text holds only whitespace code points (or nothing).
                String text = (String) obj;
                // A null argument reaches this line in the blank-text branch and throws
                // NullPointerException. An empty string skips the loop and returns true.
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
}
