/*
 * Holds the fixed, read-only list of expedition routes and looks one up by id. Each route pairs a
 * rift type with a step target and a base byte reward. Both values rise down the list, from 1,500
 * steps for 34 bytes to 6,000 steps for 118.
 */
package at.solmerel.bytebeasts.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ExpeditionCatalog {

    /**
     * Wrapped unmodifiable so callers cannot add, remove or replace routes; the definitions
     * themselves have only final fields.
     */
    public static final List<ExpeditionDefinition> ROUTES =
        Collections.unmodifiableList(
            Arrays.asList(
                new ExpeditionDefinition(
                    "urban_signal",
                    "Urban Signal",
                    "STATIC",
                    1_500,
                    34,
                    "Follow short-range digital noise through streets, halls and everyday movement."
                ),
                new ExpeditionDefinition(
                    "green_circuit",
                    "Green Circuit",
                    "FLORA",
                    2_500,
                    52,
                    "Let your companion map soft life-signals and biological network echoes."
                ),
                new ExpeditionDefinition(
                    "aqua_trace",
                    "Aqua Trace",
                    "AQUA",
                    3_000,
                    62,
                    "Walk a longer resonance pattern and look for fluid, reflective signal fragments."
                ),
                new ExpeditionDefinition(
                    "ember_drift",
                    "Ember Drift",
                    "EMBER",
                    4_000,
                    82,
                    "Track a volatile heat-signature without letting the signal break apart."
                ),
                new ExpeditionDefinition(
                    "mystic_longwalk",
                    "Mystic Longwalk",
                    "MYSTIC",
                    6_000,
                    118,
                    "A deep walk through unstable network noise with the best chance of unusual trace data."
                )
            )
        );

    private ExpeditionCatalog() {}

    /**
     * Linear search comparing from the argument side, so a null id returns null early and an
     * unknown id also returns null; callers must handle both.
     */
    public static ExpeditionDefinition byId(String id) {
        if (id == null) return null;
        for (ExpeditionDefinition route : ROUTES) {
            if (id.equals(route.id)) {
                return route;
            }
        }
        return null;
    }
}
