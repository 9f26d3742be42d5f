/*
 * Describes an egg that yields a random Beast species from its list once the player meets its
 * unlock requirement. isUnlocked reads the requirement text as a prefix plus a number or an area
 * tag and compares it with PlayerData counters. toBeast resolves ids through ResourceLoader.beasts
 * and picks one uniformly.
 */
package at.solmerel.bytebeasts.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Egg {
    public String id; // internal reference identifier
    public String displayName; // public name of the Egg
    public String description; // public description
    public String image; // image path
    /**
     * Formats read by isUnlocked: default, unlock N, rifts N, binds N, steps N or clear_<area>; a
     * null value also counts as unlocked, and any other text is never unlocked.
     */
    public String unlockRequirements;
    public List<String> possibleBeasts; // List of Beast IDs this egg can contain

    public Egg() {
        this.unlockRequirements = "default";
    }

    /**
     * Keeps only the digits, so rifts 3 gives 3. No digits, or a value too large for int, gives
     * Integer.MAX_VALUE, which no smaller count meets.
     */
    private static int number(String raw) {
        try {
            String digits = raw.replaceAll("\\D+", "");
            return digits.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(digits);
        } catch (NumberFormatException ex) {
            return Integer.MAX_VALUE;
        }
    }

    public boolean isUnlocked(PlayerData data) {
        if (unlockRequirements == null || "default".equals(unlockRequirements)) {
            return true;
        }
        if (data == null) {
            return false;
        }
        if (unlockRequirements.startsWith("unlock ")) {
            return data.ownedBeasts.size() >= number(unlockRequirements);
        }
        if (unlockRequirements.startsWith("rifts ")) {
            return data.riftsStabilized >= number(unlockRequirements);
        }
        if (unlockRequirements.startsWith("binds ")) {
            return data.beastsBound >= number(unlockRequirements);
        }
        if (unlockRequirements.startsWith("steps ")) {
            return data.totalSteps >= number(unlockRequirements);
        }
        // Matches the exact area or any area starting with the tag plus an underscore, so
        // clear_forest is met by forest_2 but not by forests.
        if (unlockRequirements.startsWith("clear_")) {
            String areaTag = unlockRequirements.substring(6);
            if (data.clearedAreas.contains(areaTag)) {
                return true;
            }
            for (String area : data.clearedAreas) {
                if (area.equals(areaTag) || area.startsWith(areaTag + "_")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ids missing from ResourceLoader.beasts are skipped. The returned object is the one stored in
     * that map, not a new one, and each call uses a fresh Random.
     */
    public Beast toBeast() {
        if (possibleBeasts == null || possibleBeasts.isEmpty()) {
            throw new IllegalStateException("No possible beasts defined for egg " + id);
        }

        List<Beast> unlockableBeastSpecies = new ArrayList<>();

        for (String beastId : possibleBeasts) {
            Beast b = ResourceLoader.beasts.get(beastId);
            if (b != null) {
                unlockableBeastSpecies.add(b); // player could unlock this beast from this egg
            }
        }

        if (unlockableBeastSpecies.isEmpty()) {
            throw new IllegalStateException("Egg " + id + " has no valid Beast references");
        }
        Random random = new Random();
        
        return unlockableBeastSpecies.get(random.nextInt(unlockableBeastSpecies.size()));
    }
}
