package at.solmerel.bytebeasts.model;

import at.solmerel.bytebeasts.world.RiftEncounter;

import java.util.function.Predicate;

// Method signature implemented: boolean test(Object).
public final class ExpiredWorldEntryPredicate implements Predicate {
    /**
     * kind picks the check run against the captured time now. 0 is isStaleReveal, 1 is
     * isLockoutOver, and any other value is isPinExpired. The argument's type must fit the
     * kind, or the cast throws.
     */
    public final int kind;
    public final long now;

    public ExpiredWorldEntryPredicate(long now, int kind) {
        this.kind = kind;
        this.now = now;
    }

    /**
     * and, or and negate ignore kind and use the standard default combinators.
     */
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
                Long seenAt = (Long) obj;
                return PlayerData.isStaleReveal(this.now, seenAt);
            case 1:
                Long until = (Long) obj;
                return PlayerData.isLockoutOver(this.now, until);
            default:
                RiftEncounter encounter = (RiftEncounter) obj;
                return PlayerData.isPinExpired(this.now, encounter);
        }
    }
}
