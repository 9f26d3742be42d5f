/*
 * Supplies the current wall-clock time as milliseconds since the epoch, read fresh on every call.
 */
package at.solmerel.bytebeasts.model;

import java.util.function.LongSupplier;

// Method signature implemented: long getAsLong().
public final class CurrentTimeMillisSupplier implements LongSupplier {
    @Override
    public final long getAsLong() {
        return System.currentTimeMillis();
    }
}
