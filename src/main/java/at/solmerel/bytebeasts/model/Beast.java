package at.solmerel.bytebeasts.model;

import java.util.HashMap;
import java.util.List;

public class Beast {
    public String id; // internal reference identifier
    public String displayName; // public name of the Beast
    public String fieldNote; // short flavor text
    public String description; // public description
    public String type; // FLORA, AQUA, EMBER, etc.
    public String rarity = "COMMON"; // rarity tier
    public String baseStage; // The base starting stage
    public List<String> riftAffinity; // rift types the Beast is associated with
    public List<String> weatherAffinity; // weather types the Beast is drawn to
    public List<String> spawnDayparts; // daypart tags for spawning
    public List<String> habitats; // preferred habitats
    public String behavior; // short notes about movement/behavior in the field
    public String processClass = "LOGIC"; // process class descriptor
    public HashMap<String, String> branchConditions; // conditions keyed by branch
    public String image; // image path
    public int level; // current level
    public Evolution evolution; // evolution links
    public String evolveCondition; // evolution condition
    public int hunger; // current hunger level
    public int stamina; // current stamina level
    public int fun; // current fun level
    public HashMap<String, Integer> baseStats = new HashMap<>(); // base stats keyed by name
    public List<String> moves; // list of move/ability names
    public String passive; // passive ability description
    public int recruitOrder; // order in which the debug "unlock all" action recruits the Beast

    /**
     * Links between species by id. Either list stays null unless it is assigned.
     */
    public static class Evolution {
        public List<String> next; // ids of Beasts this evolves into
        public List<String> prev; // ids of Beasts this evolves from
    }

    /**
     * Copies starting values out of baseStats. A missing key falls back to level 1 and 100 for
     * hunger, stamina and fun. Call this after baseStats is filled, because later changes to the
     * map are not picked up.
     */
    public void initStats() {
        level = baseStats.getOrDefault("level", 1);
        hunger = baseStats.getOrDefault("hunger", 100);
        stamina = baseStats.getOrDefault("stamina", 100);
        fun = baseStats.getOrDefault("fun", 100);
    }
}
