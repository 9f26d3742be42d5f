/*
 * Works out what a beast needs to evolve from its stage, evolve condition, per-branch conditions
 * and rift affinities, combined with the player's level, steps, bond and care counters.
 * requirements() builds the central list: a level gate, fixed stage-specific targets and an
 * optional CATALYST entry. readyFor requires every entry done, and percent, progress and nextStep
 * render the same list. Item rules go from requiredItem through itemMatches to candidates and
 * catalystItemFor, which looks at the held item first and then the inventory. A branch's care
 * style comes from its position in the next list, offset by the beast id's hash, and is compared
 * with the player's care profile.
 */
package at.solmerel.bytebeasts.manager;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import text.KeyBuilder;
import text.Strings;

/**
 * Evolution requirements, branch styles and catalyst rules derived from beast data.
 */
public final class EvolutionQuest {
    /**
     * Requirement kinds, stored in Requirement.kind and switched on in label().
     */
    public static final String BOND = "BOND";
    public static final String CARE = "CARE";
    public static final String LEVEL = "LEVEL";
    public static final String STEPS = "STEPS";
    public static final String CATALYST = "CATALYST";

    /**
     * Order matters: branchStyle picks a style by index into this array, so reordering changes
     * which branches are favored.
     */
    private static final String[] STYLES = {"TRUSTING", "NURTURED", "DRIVEN", "CALM"};

    private EvolutionQuest() {
    }

    /**
     * One progress entry. The constructor clamps value to at least 0 and target to at least 1, so
     * done and percent never divide by zero. Example: new Requirement(STEPS, -5, 0, null) stores
     * value 0 and target 1, which is not done.
     */
    public static final class Requirement {
        public final String kind;
        public final int value;
        public final int target;
        /** Catalyst item shown for a CATALYST requirement, otherwise null. */
        public final String itemId;

        public Requirement(String kind, int value, int target, String itemId) {
            this.kind = kind;
            this.value = Math.max(0, value);
            this.target = Math.max(1, target);
            this.itemId = itemId;
        }

        /**
         * CATALYST entries use value 1 or 0 against target 1, so they are done only when a
         * catalyst is available.
         */
        public boolean done() {
            return value >= target;
        }

        /**
         * Shown counts are capped at the target, so 12 of 5 is displayed as 5 of 5. CATALYST shows
         * the item's display name with a ready or missing key, and unknown kinds return the raw
         * kind string.
         */
        public String label() {
            switch (kind) {
                case LEVEL:
                    return Strings.format("battle.evo.req.level", Math.min(value, target), target);
                case STEPS:
                    return Strings.format("battle.evo.req.steps", Math.min(value, target), target);
                case BOND:
                    return Strings.format("battle.evo.req.bond", Math.min(value, target), target);
                case CARE:
                    return Strings.format("battle.evo.req.care", Math.min(value, target), target);
                case CATALYST:
                    return Strings.format(done() ? "battle.evo.req.catalyst_ready"
                            : "battle.evo.req.catalyst_missing", itemName(itemId));
                default:
                    return kind;
            }
        }

        /**
         * Example: value 375 with target 750 gives 50.
         */
        public int percent() {
            return computeRatio(value, target);
        }
    }

    /**
     * Returns 100 for a beast with no further evolution; otherwise averages the whole-beast
     * requirements (no specific target).
     */
    public static int percent(Beast beast, PlayerData data) {
        if (!hasNext(beast)) {
            return 100;
        }
        return percentOf(requirements(beast, data));
    }

    /** Progress for one explicit route, including its exact conditional item branch. */
    public static int percent(Beast beast, PlayerData data, String targetId) {
        if (!hasNext(beast)) {
            return 100;
        }
        return percentOf(requirements(beast, data, targetId));
    }

    /**
     * Averages the per-entry percents with integer division, and caps the result at 99 until every
     * entry is done. Example: steps 1999 of 2000 rounds to 100 in ratio but is not done, so the
     * result stays at most 99. LEVEL 100, STEPS 100 and CATALYST 0 give 200 / 3 = 66. An empty
     * list, as from null player data, counts as 100.
     */
    private static int percentOf(List<Requirement> requirements) {
        if (requirements.isEmpty()) {
            return 100;
        }
        int total = 0;
        boolean done = true;
        for (Requirement r : requirements) {
            total += r.percent();
            done &= r.done();
        }
        int average = total / requirements.size();
        return done ? 100 : Math.min(99, average);
    }

    /**
     * Joins the whole-beast requirement labels with " · " between them and no trailing separator.
     */
    public static String progress(Beast beast, PlayerData data) {
        if (!hasNext(beast)) {
            return Strings.get("battle.evo.none");
        }
        ArrayList<String> parts = new ArrayList<>();
        for (Requirement r : requirements(beast, data)) {
            parts.add(r.label());
        }
        StringBuilder out = new StringBuilder();
        for (Iterator<String> it = parts.iterator(); it.hasNext(); ) {
            out.append(it.next());
            if (it.hasNext()) {
                out.append(" · ");
            }
        }
        return out.toString();
    }

    /**
     * Returns the first unfinished entry in list order: LEVEL first, then stage extras, with the
     * catalyst last.
     */
    public static String nextStep(Beast beast, PlayerData data) {
        if (!hasNext(beast)) {
            return Strings.get("battle.evo.none");
        }
        for (Requirement r : requirements(beast, data)) {
            if (!r.done()) {
                return Strings.format("battle.evo.next_step", r.label());
            }
        }
        return Strings.get("battle.evo.ready");
    }

    /**
     * Checks the no-next case first, so a final beast always gets the final title whatever its
     * stage. Stages not listed, including ULTIMATE_SUPER_ULTIMATE when it still has branches, get
     * the generic title.
     */
    public static String title(Beast beast) {
        if (!hasNext(beast)) {
            return Strings.get("battle.evo.title.final");
        }
        switch (stage(beast)) {
            case "ADULT":
                return Strings.get("battle.evo.title.adult");
            case "PERFECT":
                return Strings.get("battle.evo.title.perfect");
            case "BABY_I":
                return Strings.get("battle.evo.title.baby_i");
            case "BABY_II":
                return Strings.get("battle.evo.title.baby_ii");
            case "CHILD":
                return Strings.get("battle.evo.title.child");
            case "ARMOR_HYBRID":
                return Strings.get("battle.evo.title.armor");
            default:
                return Strings.get("battle.evo.title.other");
        }
    }

    public static List<Requirement> requirements(Beast beast, PlayerData data) {
        return requirements(beast, data, null);
    }

    /**
     * Requirements for a particular evolution choice, or for the beast as a whole when
     * targetId is null. Branch item rules are attached to their branch.
     */
    public static List<Requirement> requirements(Beast beast, PlayerData data, String targetId) {
        // Returns an empty list with no branches or no player data; percentOf counts an empty list
        // as complete.
        if (!hasNext(beast) || data == null) {
            return Collections.emptyList();
        }
        ArrayList<Requirement> out = new ArrayList<>();
        String id = beast.id;
        int level = data.beastLevel(id);
        int steps = data.beastStepsTogether.getOrDefault(id, 0);
        int bond = data.companionBond(id);
        int care = data.companionCareHearts(id);

        // For the whole beast, the level target is the stage gate. For a branch, it is levelGate,
        // which is raised to the target stage's floor.
        out.add(new Requirement(LEVEL, level,
                targetId == null ? stageLevelGate(stage(beast)) : levelGate(beast, targetId), null));
        // Stage extras are fixed per stage; ULTIMATE_SUPER_ULTIMATE and unrecognized stages add
        // nothing beyond the level entry.
        switch (stage(beast)) {
            case "BABY_I":
                out.add(new Requirement(STEPS, steps, 750, null));
                out.add(new Requirement(CARE, care, 3, null));
                break;
            case "BABY_II":
                out.add(new Requirement(STEPS, steps, 2000, null));
                out.add(new Requirement(BOND, bond, 4, null));
                out.add(new Requirement(CARE, care, 5, null));
                break;
            case "CHILD":
                out.add(new Requirement(BOND, bond, 6, null));
                out.add(new Requirement(CARE, care, 8, null));
                break;
            case "ADULT":
                out.add(new Requirement(STEPS, steps, 7500, null));
                out.add(new Requirement(BOND, bond, 10, null));
                break;
            case "ARMOR_HYBRID":
                out.add(new Requirement(STEPS, steps, 8000, null));
                out.add(new Requirement(BOND, bond, 12, null));
                break;
            case "PERFECT":
                out.add(new Requirement(STEPS, steps, 15_000, null));
                out.add(new Requirement(BOND, bond, 16, null));
                break;
        }
        // The shown itemId is the concrete item catalystItemFor would pick, which is the required
        // id itself when nothing usable is owned; the 1 or 0 value comes from hasCatalyst.
        String catalogItem = targetId == null ? requiredItem(beast) : requiredItem(beast, targetId);
        if (catalogItem != null) {
            out.add(new Requirement(CATALYST, hasCatalyst(beast, data, catalogItem) ? 1 : 0, 1,
                    catalystItemFor(beast, data, catalogItem)));
        }
        return out;
    }

    /**
     * True when at least one listed branch passes readyFor.
     */
    public static boolean ready(Beast beast, PlayerData data) {
        if (!hasNext(beast) || data == null) {
            return false;
        }
        for (String target : beast.evolution.next) {
            if (readyFor(beast, data, target)) {
                return true;
            }
        }
        return false;
    }

    /** True only when the player meets the requirements for this exact branch. */
    public static boolean readyFor(Beast beast, PlayerData data, String targetId) {
        // Targets not listed in evolution.next are rejected even if their requirements would pass.
        if (!hasNext(beast) || data == null || targetId == null || !beast.evolution.next.contains(targetId)) {
            return false;
        }
        for (Requirement r : requirements(beast, data, targetId)) {
            if (!r.done()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without branches, the result comes only from the beast's own condition or stage. Otherwise
     * it returns null as soon as any branch needs no item; if every branch needs one, the last
     * branch's item is returned. Example: next [A, B], where A needs evolution_stone and B needs
     * king_stone, gives king_stone.
     */
    public static String requiredItem(Beast beast) {
        if (beast == null || !hasNext(beast)) {
            return requiredByCondition(beast);
        }
        String required = "none";
        for (String target : beast.evolution.next) {
            String item = requiredItem(beast, target);
            if (item == null) {
                return null;
            }
            required = item;
        }
        return "none".equals(required) ? null : required;
    }

    /** Exact item required by a specific branch; per-branch maps override stage defaults. */
    public static String requiredItem(Beast beast, String targetId) {
        if (beast == null) {
            return null;
        }
        // A non-blank branch condition decides the result outright. A branch condition that is not
        // a stone name yields null, with no fallback to the beast's condition or stage default.
        if (beast.branchConditions != null && targetId != null) {
            String condition = beast.branchConditions.get(targetId);
            if (condition != null && !condition.isBlank()) {
                return itemCondition(condition);
            }
        }
        // A null here, including one from an explicit non-item beast condition, still lets the
        // target's stage demand a stone below.
        String condition = requiredByCondition(beast);
        if (condition != null) {
            return condition;
        }
        // Targets of stage ARMOR_HYBRID, PERFECT or ULTIMATE_SUPER_ULTIMATE require
        // evolution_stone; unknown target ids require nothing.
        Beast target = targetId == null ? null : ResourceLoader.beasts.get(targetId);
        if (target != null) {
            String targetStage = norm(target.baseStage);
            if (targetStage.equals("ARMOR_HYBRID")
                    || targetStage.equals("PERFECT")
                    || targetStage.equals("ULTIMATE_SUPER_ULTIMATE")) {
                return "evolution_stone";
            }
        }
        return null;
    }

    private static boolean hasNext(Beast beast) {
        // An empty next list counts the same as no evolution.
        return beast != null && beast.evolution != null && beast.evolution.next != null && !beast.evolution.next.isEmpty();
    }

    private static String stage(Beast beast) {
        // Normalized to trimmed upper case; a null beast or stage gives "".
        return beast == null ? "" : norm(beast.baseStage);
    }

    /** Fixed progression floor by catalogue tier. */
    public static int stageFloorLevel(String stage) {
        // Stages not listed, including BABY_I, get floor 1.
        switch (norm(stage)) {
            case "BABY_II":
                return 5;
            case "CHILD":
                return 10;
            case "ADULT":
                return 16;
            case "PERFECT":
            case "ARMOR_HYBRID":
                return 24;
            case "ULTIMATE_SUPER_ULTIMATE":
                return 38;
            default:
                return 1;
        }
    }

    /** Level a beast of this stage needs before it can evolve. */
    public static int stageLevelGate(String stage) {
        // For most stages the gate equals the floor of the following tier, e.g. CHILD 16 matches
        // the ADULT floor. Unlisted stages, including ULTIMATE_SUPER_ULTIMATE, get 50.
        switch (norm(stage)) {
            case "BABY_I":
                return 5;
            case "BABY_II":
                return 10;
            case "CHILD":
                return 16;
            case "ADULT":
                return 24;
            case "ARMOR_HYBRID":
                return 30;
            case "PERFECT":
                return 38;
            default:
                return 50;
        }
    }

    /** This beast's stage gate, never below the target's stage floor. */
    public static int levelGate(Beast beast, String targetId) {
        // Example: an ADULT beast (gate 24) heading for an ULTIMATE_SUPER_ULTIMATE target (floor
        // 38) needs level 38. A CHILD heading for an ADULT target stays at 16.
        int gate = stageLevelGate(stage(beast));
        Beast target = targetId == null ? null : ResourceLoader.beasts.get(targetId);
        if (target != null) {
            gate = Math.max(gate, stageFloorLevel(target.baseStage));
        }
        return gate;
    }

    /** Item required by the beast's own evolve condition, or by its stage when no condition is set. */
    private static String requiredByCondition(Beast beast) {
        if (beast == null) {
            return null;
        }
        // An explicit stone condition wins over any stage default.
        String specific = itemCondition(condition(beast));
        if (specific != null) {
            return specific;
        }
        // Any other explicit condition requires no item.
        if (!condition(beast).isEmpty()) {
            return null;
        }
        // With no condition at all, ADULT beasts need evolution_stone and ARMOR_HYBRID beasts need
        // king_stone.
        if ("ADULT".equals(stage(beast))) {
            return "evolution_stone";
        }
        if ("ARMOR_HYBRID".equals(stage(beast))) {
            return "king_stone";
        }
        return null;
    }

    private static String itemCondition(String raw) {
        // Trims and lower-cases the input, and returns the canonical lowercase id only for the two
        // stone names; anything else, including null, gives null.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return "evolution_stone".equals(value) || "king_stone".equals(value) ? value : null;
    }

    private static String condition(Beast beast) {
        // Trimmed lower-case condition, or "" when missing, so callers can test isEmpty instead of
        // checking for null.
        return beast == null || beast.evolveCondition == null
                ? "" : beast.evolveCondition.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean itemMatches(Beast beast, String item) {
        // True if the item satisfies the required item of any branch.
        if (beast == null || item == null) {
            return false;
        }
        if (hasNext(beast)) {
            for (String target : beast.evolution.next) {
                if (itemMatches(beast, item, requiredItem(beast, target))) {
                    return true;
                }
            }
            return false;
        }
        // A beast with no branches is checked against its own condition or stage item only.
        return itemMatches(beast, item, requiredItem(beast));
    }

    public static boolean itemMatches(Beast beast, String item, String requiredItem) {
        if (beast == null || item == null || requiredItem == null) {
            return false;
        }
        // Matching ignores case, but the requiredItem checks below compare against the canonical
        // lowercase ids as written.
        if (requiredItem.equalsIgnoreCase(item)) {
            return true;
        }
        // A royal sigil stands in for a king stone.
        if ("king_stone".equals(requiredItem)) {
            return "royal_sigil".equalsIgnoreCase(item);
        }
        // Besides an exact match, evolution_stone also accepts resonance_shard and the beast's
        // affinity catalyst. Example: an EMBER beast accepts ember_core. Other required items need
        // an exact match.
        if (!"evolution_stone".equals(requiredItem)) {
            return false;
        }
        if ("resonance_shard".equalsIgnoreCase(item)) {
            return true;
        }
        String preferred = matchingCatalyst(beast);
        return preferred != null && preferred.equalsIgnoreCase(item);
    }

    public static boolean hasCatalyst(Beast beast, PlayerData data, String requiredItem) {
        // catalystItemFor is non-null whenever requiredItem is, so the result depends on
        // catalystAvailable.
        return catalystItemFor(beast, data, requiredItem) != null && catalystAvailable(beast, data, requiredItem);
    }

    public static boolean hasEvolutionCatalyst(Beast beast, PlayerData data) {
        String required = requiredItem(beast);
        // A beast whose branches need no item is still checked for an evolution_stone.
        return hasCatalyst(beast, data, required == null ? "evolution_stone" : required);
    }

    /** The held or owned item that would serve as the catalyst, else the required item itself. */
    public static String catalystItemFor(Beast beast, PlayerData data, String requiredItem) {
        if (requiredItem == null) {
            return null;
        }
        // The held item is checked first, then the candidates in order. The final fallback returns
        // the required id even when it is not owned, so a non-null result does not mean the player
        // has it.
        if (beast != null && data != null) {
            String held = data.heldItem(beast.id);
            if (held != null && itemMatches(beast, held, requiredItem)) {
                return held;
            }
            for (String item : candidates(beast, requiredItem)) {
                if (data.inventory.getOrDefault(item, 0) > 0) {
                    return item;
                }
            }
        }
        return requiredItem;
    }

    /**
     * Uses the same search order as catalystItemFor but reports only whether something usable
     * exists.
     */
    private static boolean catalystAvailable(Beast beast, PlayerData data, String requiredItem) {
        if (beast == null || data == null || requiredItem == null) {
            return false;
        }
        String held = data.heldItem(beast.id);
        if (held != null && itemMatches(beast, held, requiredItem)) {
            return true;
        }

        // Candidates are checked in order, the beast's own catalyst first.
        for (String item : candidates(beast, requiredItem)) {
            if (data.inventory.getOrDefault(item, 0) > 0) {
                return true;
            }
        }
        return false;
    }

    private static List<String> candidates(Beast beast, String requiredItem) {
        // For king_stone the list is king_stone then royal_sigil. Otherwise it is the affinity
        // catalyst if any, then resonance_shard, then evolution_stone. Example: an EMBER beast
        // gets [ember_core, resonance_shard, evolution_stone].
        ArrayList<String> out = new ArrayList<>();
        if ("king_stone".equals(requiredItem)) {
            out.add("king_stone");
            out.add("royal_sigil");
            return out;
        }
        String preferred = matchingCatalyst(beast);
        if (preferred != null) {
            out.add(preferred);
        }
        out.add("resonance_shard");
        out.add("evolution_stone");
        return out;
    }

    public static String matchingCatalyst(Beast beast) {
        // The first recognized affinity wins; the case of each affinity is ignored and null
        // entries are skipped. Example: [null, "aqua", "EMBER"] gives aqua_pearl.
        if (beast == null || beast.riftAffinity == null) {
            return null;
        }
        for (String affinity : beast.riftAffinity) {
            if (affinity == null) {
                continue;
            }
            switch (affinity.toUpperCase(Locale.ROOT)) {
                case "EMBER":
                    return "ember_core";
                case "AQUA":
                    return "aqua_pearl";
                case "FLORA":
                    return "flora_seed";
                case "STATIC":
                    return "static_coil";
                case "MYSTIC":
                    return "mystic_prism";
                default:
                    break;
            }
        }
        return null;
    }

    public static String itemName(String itemId) {
        if (itemId == null) {
            return "";
        }
        // Uses the catalogue display name when it is not blank, otherwise a humanized form of the
        // id; a null id gives "".
        Item item = ResourceLoader.items.get(itemId);
        return item != null && item.displayName != null && !item.displayName.isBlank()
                ? item.displayName : KeyBuilder.humanize(itemId);
    }

    /** Care style of a branch, offset per beast by its id. */
    public static String branchStyle(Beast beast, String targetId) {
        if (beast == null || !hasNext(beast)) {
            return branchStyle(targetId);
        }
        // Example: with index 1 and floorMod(hash, 4) = 3, the style is STYLES[(1 + 3) % 4], which
        // is TRUSTING. floorMod keeps negative hash codes in 0..3, and the per-beast offset gives
        // up to four sibling branches distinct styles.
        int index = beast.evolution.next.indexOf(targetId);
        if (index < 0) {
            return branchStyle(targetId);
        }
        int hash = beast.id == null ? 0 : beast.id.hashCode();
        return STYLES[(index + Math.floorMod(hash, STYLES.length)) % STYLES.length];
    }

    @Deprecated
    public static String branchStyle(String targetId) {
        if (targetId != null && !targetId.isBlank()) {
            return STYLES[Math.floorMod(targetId.hashCode(), STYLES.length)];
        }
        return "TRUSTING";
    }

    /** True when the beast's care profile matches the branch style. */
    public static boolean branchFavored(String targetId, Beast beast, PlayerData data) {
        // Matching is exact string equality between the care profile and the branch style; a null
        // beast or null data is never favored.
        return beast != null && data != null
                && data.careProfile(beast.id).equals(branchStyle(beast, targetId));
    }

    public static String branchHint(String targetId, Beast beast, PlayerData data) {
        // Shows the style's display name, wrapped in the favored message when the player's care
        // profile matches.
        String style = careStyleName(branchStyle(beast, targetId));
        if (branchFavored(targetId, beast, data)) {
            return Strings.format("battle.evo.branch_favored", style);
        }
        return style;
    }

    public static String careStyleName(String style) {
        return PlayerData.careStyleName(style);
    }

    private static String norm(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static int ratio(int value, int target) {
        // Float division is rounded to the nearest integer and clamped to 0..100, and the target
        // is raised to at least 1. Example: 2 of 3 gives 66.67, which rounds to 67; any value
        // against target 0 is measured against 1.
        return Math.min(100, Math.max(0, Math.round(value * 100f / Math.max(1, target))));
    }

    /** Percentage of value against target, clamped to 0..100. */
    public static int computeRatio(int value, int target) {
        return ratio(value, target);
    }
}
