/*
 * Builds small seeded rituals: equal seeds give the same zones, start phase, frequency targets and
 * sigils. FrequencyRitual is a timing game. The caller feeds frame time to update, which moves a
 * needle back and forth over [0, 1], and calls tap on input. A tap inside the current zone counts
 * as a hit and moves the zone to the next seeded centre; three hits complete the ritual. Misses
 * widen the zone. After 12 seconds an assist can finish the ritual outright. frequency and sigil
 * are one-shot seeded helpers.
 */
package at.solmerel.bytebeasts.world;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;

import java.util.Locale;
import java.util.Random;

/** Deterministic, seeded timing and sigil rituals. */
public class RitualEngine {

    public static final class FrequencyRitual {

        public enum Result { HIT, MISS, COMPLETE, IGNORED }

        public static final int HITS_REQUIRED = 3;

        public static final float ASSIST_AFTER_SECONDS = 12f;

        private final float[] centers = new float[HITS_REQUIRED];
        private final float baseHalfWidth;
        private final float baseSpeed;
        private final float startPhase;
        private float phase;
        private float elapsed;
        private int hits;
        private int misses;
        private float flash;

        public FrequencyRitual(long seed, String stability) {
            // The seed is mixed with a constant, so this stream differs from the one frequency and
            // sigil draw from the same seed.
            java.util.Random random = new java.util.Random(seed ^ 0x51A7E5L);
            String profile = stability == null ? "" : stability.toUpperCase(java.util.Locale.ROOT);
            boolean volatile_ = profile.contains("VOLATILE");
            boolean unstable = profile.contains("UNSTABLE");
            // VOLATILE is checked first, so a label with both words gets the narrowest zone and
            // fastest needle.
            baseHalfWidth = volatile_ ? 0.095f : unstable ? 0.105f : 0.12f;
            baseSpeed = volatile_ ? 0.40f : unstable ? 0.35f : 0.30f;
            float previous = 0.5f;
            for (int i = 0; i < centers.length; i++) {
                float center;
                int attempts = 0;
                do {
                    // Centres fall in [0.16, 0.84); a centre closer than 0.22 to the previous one,
                    // with 0.5 standing in before the first, is drawn again. After 12 draws the
                    // last draw is kept even if it is close.
                    center = 0.16f + random.nextFloat() * 0.68f;
                } while (Math.abs(center - previous) < 0.22f && ++attempts < 12);
                centers[i] = center;
                previous = center;
            }
            startPhase = phase = random.nextFloat();
        }

        public float elapsed() {
            return elapsed;
        }

        public boolean assistAvailable() {
            return !isComplete() && elapsed >= ASSIST_AFTER_SECONDS;
        }

        public void assist() {
            // Sets the hit count to the required value, so update stops from then on and tap
            // returns IGNORED.
            hits = HITS_REQUIRED;
        }

        public float flash() {
            // Returns 1 just after a hit and falls to 0 as update runs down the 0.35 s timer.
            return flash / 0.35f;
        }

        public int hits() {
            return hits;
        }

        public boolean inZone() {
            return Math.abs(needle() - zoneCenter()) <= zoneHalfWidth();
        }

        public boolean isComplete() {
            return hits >= HITS_REQUIRED;
        }

        public int misses() {
            return misses;
        }

        /** Triangle wave over [0, 1]: its derivative changes at 0.5. */
        public float needle() {
            // Phase 1.3 gives raw 0.3 and needle 0.6; phase 1.8 gives raw 0.8, folded 1.6 and
            // needle 0.4.
            float raw = phase - (float) Math.floor(phase);
            float folded = raw * 2f;
            return raw < 0.5f ? folded : 2f - folded;
        }

        public float progress() {
            return hits / (float) HITS_REQUIRED;
        }

        public float speed() {
            // Speed is recomputed from the current hit count on every update, which multiplies it
            // by delta, with delta in seconds as elapsed shows.
            return AlphanumericFieldFilter.applyScaledProgress(hits, 0.10f, 1f, baseSpeed);
        }

        public Result tap() {
            // Taps after completion are neither hits nor misses.
            if (isComplete()) return Result.IGNORED;
            if (inZone()) {
                hits++;
                flash = 0.35f;
                return isComplete() ? Result.COMPLETE : Result.HIT;
            }
            misses++;
            return Result.MISS;
        }

        public void update(float delta) {
            if (isComplete()) return;
            elapsed += delta;
            phase += speed() * delta;
            if (flash > 0f) flash = Math.max(0f, flash - delta);
        }

        public float zoneCenter() {
            // Clamped so that with three hits the last centre is still returned instead of reading
            // past the array.
            return centers[Math.min(hits, centers.length - 1)];
        }

        public float zoneHalfWidth() {
            // Each miss widens the zone by 0.025, up to 2.2 times the base: with base 0.12 the cap
            // is 0.264, reached on the sixth miss.
            return Math.min(baseHalfWidth * 2.2f, baseHalfWidth + misses * 0.025f);
        }
    }

    public static class FrequencyState {
        public float target, tolerance;
    }

    public static FrequencyState frequency(long seed) {
        Random random = new Random(seed);
        FrequencyState state = new FrequencyState();
        // Target falls in [0.2, 0.8) with a fixed tolerance of 0.09.
        state.target = 0.2f + random.nextFloat() * 0.6f;
        state.tolerance = 0.09f;
        return state;
    }

    /** Four symbols, each encoded as 1..4. */
    public static int[] sigil(long seed) {
        // Symbols can repeat.
        Random random = new Random(seed);
        int[] symbols = new int[4];
        for (int i = 0; i < symbols.length; i++) symbols[i] = random.nextInt(4) + 1;
        return symbols;
    }

}
