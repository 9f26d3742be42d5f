/*
 * Raw predicate that casts each element to RiftEncounter and passes only tutorial encounters;
 * elements of other types throw ClassCastException.
 */
package app.screens;

import at.solmerel.bytebeasts.world.RiftEncounter;

import java.util.function.Predicate;

public final class TutorialPredicate implements Predicate {
    @Override
    public final boolean test(Object e) {
        return ((RiftEncounter) e).isTutorial();
    }
}
