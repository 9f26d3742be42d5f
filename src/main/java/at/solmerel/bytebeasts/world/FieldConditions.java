/*
 * Immutable set of four condition keys; summary turns each one into display text through
 * KeyBuilder and joins them with middle dots.
 */
package at.solmerel.bytebeasts.world;

import text.KeyBuilder;

public final class FieldConditions {

    public final String region;
    public final String biome;
    public final String daypart;
    public final String weather;

    public FieldConditions(String region, String biome, String daypart, String weather) {
        this.region = region;
        this.biome = biome;
        this.daypart = daypart;
        this.weather = weather;
    }

    public String summary() {
        // Region goes through regionLabel, while the other three keys are looked up under their
        // own prefixes.
        return KeyBuilder.regionLabel(region) + " · " + KeyBuilder.label("biome.", biome)
            + " · " + KeyBuilder.label("daypart.", daypart) + " · "
            + KeyBuilder.label("weather.", weather);
    }
}
