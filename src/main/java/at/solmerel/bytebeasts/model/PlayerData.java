/*
 * Holds the whole mutable player state and is written to and read from local JSON files with
 * libGDX Json, so every public non-transient field is part of the save format. Per-beast data
 * lives in maps keyed by beast id. Companion needs are stored as a value plus an anchor timestamp:
 * readers compute drift lazily, and care, training and item code first calls commitCareDrift, then
 * changes the stored value, then commits again. Mutators either call save() at once or only
 * markDirty() and leave the write to saveIfDirty. After load, ensureDefaults fills null
 * collections, and sanitizeRoster with migrateAfterLoad remaps legacy ids and repairs the roster
 * against the loaded content.
 */
package at.solmerel.bytebeasts.model;

import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.manager.EvolutionQuest;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.world.WorldService;

import app.context.BeastsGame;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The entire mutable player state.
 * Beasts are stored by id; the Beast object is only referenced for the active companion.
 */
public class PlayerData {
    /**
     * The three local files used by persistence: the live save, a copy of the previous live save,
     * and a temp file that is written and parse-checked before it replaces the live save.
     */
    private static final String SAVE_BACKUP = "savegame.bak.json";
    private static final String SAVE_FILE = "savegame.json";
    private static final String SAVE_TMP = "savegame.json.tmp";

    // ---- progression ----
    public Beast currentBeast;
    public Egg selectedEgg;
    public RiftEncounter trackedRift;
    public boolean beastAlive = true;
    /**
     * hunger, fun and stamina mirror the current companion's needs for older readers; the
     * companion getters read the per-beast maps, and syncLegacyCompanionVitals or trainCompanion
     * copy values back here.
     */
    public int hunger = 100;      // 0..100 larger now means fuller
    public int xp = 0;            // hunter XP
    public int level = 1;         // hunter level
    public boolean canRevive = true; // whether reviving is still allowed

    // ---- companion vitals (extended stats) ----
    public int stamina = 100;            // 0..100 larger is more rested/energized
    public int fun = 100;                // mood; larger is happier
    public int bond = 0;                 // companion-level bond (grows from steps + care)
    /**
     * Holds the sensor's day count as of the last sync; syncSteps only ever raises it, and
     * rollOverPeriods resets it to 0 on a new day.
     */
    public int stepsToday = 0;           // steps synced from the sensor today
    public int totalSteps = 0;

    // ---- step day and discovery progress ----
    public long stepDayKey = 0L;
    public int riftsDiscovered = 0;

    // ---- daily missions ----
    public int dailyRifts = 0;       // rift encounters this day
    public int dailyBinds = 0;       // wilds bound this day
    public int dailyItemsUsed = 0;   // items consumed this day
    public int dailyTrainings = 0;
    /**
     * This key comes from todayKey (year × 1000 + day of year), not from GameClock;
     * ensureTrainingDay zeroes dailyTrainings whenever the two differ.
     */
    public long trainingDayKey = 0L;

    // ---- weekly goals ----
    public int weeklyRifts = 0;
    public int weeklyBinds = 0;
    public int weeklySteps = 0;
    /**
     * GameClock week key for the weekly counters; a newer week clears weeklySteps, weeklyRifts,
     * weeklyBinds and claimedWeeklyGoals.
     */
    public long weekKey = 0L;

    // ---- stats & logbook ----
    public int riftsStabilized = 0;
    public int riftBattlesWon = 0;
    public int beastsBound = 0;
    public Set<String> discoveredRiftTypes = new HashSet<>();
    public Set<String> completedRiftEncounters = new HashSet<>();
    public Set<String> completedFieldEvents = new HashSet<>();

    // ---- economy & collection ----
    public int bytes = 0;
    /**
     * Maps each goal id to its claimed flag; a missing id counts as unclaimed, and rollOverPeriods
     * clears both maps when a new period starts.
     */
    public Map<String, Boolean> claimedMissions = new HashMap<>();
    public Map<String, Boolean> claimedWeeklyGoals = new HashMap<>();
    public int dailyLoginStreak = 0;
    /**
     * lastLoginClaimed is a millisecond timestamp and lastLoginDayKey is a day key; the
     * login-reward checks convert the timestamp to a day and use the later of the two.
     */
    public long lastLoginClaimed = 0L;
    public long lastLoginDayKey = 0L;
    public Map<String, Integer> inventory = new HashMap<>();
    public Set<String> ownedBeasts = new HashSet<>();
    /**
     * Ids that sanitizeRoster took out of ownedBeasts because the loaded content has no such
     * beast; they move back to ownedBeasts once the id resolves to a known beast.
     */
    public Set<String> parkedBeasts = new HashSet<>();
    public Map<String, Long> beastFirstSeenAt = new HashMap<>();
    public Map<String, Long> beastFirstBoundAt = new HashMap<>();
    public Map<String, Integer> beastEncounterCount = new HashMap<>();
    public Map<String, Integer> beastBindCount = new HashMap<>();
    public Map<String, Integer> beastDefeatCount = new HashMap<>();
    public Map<String, Integer> beastStepsTogether = new HashMap<>();
    public Map<String, Set<String>> beastObservedRiftTypes = new HashMap<>();
    public Map<String, Set<String>> beastObservedDayparts = new HashMap<>();
    public Map<String, Set<String>> beastObservedBiomes = new HashMap<>();
    public Map<String, Set<String>> beastObservedPhenomena = new HashMap<>();
    public Map<String, Integer> beastBond = new HashMap<>();
    public Map<String, Integer> beastCareHearts = new HashMap<>();
    public Map<String, Integer> beastFeeds = new HashMap<>();
    public Map<String, Integer> beastPets = new HashMap<>();
    public Map<String, Integer> beastPlays = new HashMap<>();
    public Map<String, Integer> beastRests = new HashMap<>();
    public Map<String, Integer> beastHunger = new HashMap<>();
    public Map<String, Integer> beastFun = new HashMap<>();
    public Map<String, Integer> beastStamina = new HashMap<>();
    public Map<String, Integer> beastCareToday = new HashMap<>();
    /**
     * Anchor timestamps for need drift. One fullness or mood point is lost, or one energy point is
     * regained, for each whole unit of time since the anchor.
     */
    public Map<String, Long> beastFullnessAt = new HashMap<>();
    public Map<String, Long> beastMoodAt = new HashMap<>();
    public Map<String, Long> beastEnergyAt = new HashMap<>();
    /**
     * Time of the last successful REST action; restCooldownRemainingMs measures the cooldown from
     * it.
     */
    public Map<String, Long> beastLastRestAt = new HashMap<>();
    /**
     * Number of stat-boost items used on each beast; useConsumable refuses further uses at
     * VITALITY_MAX_USES, and itemVitalityBonus multiplies the count by the item's vitality.
     */
    public Map<String, Integer> beastVitalityBoosts = new HashMap<>();
    public Map<String, ArrayList<String>> beastMoveLoadouts  = new HashMap<>(); // up to 4 move slots
    public Map<String, Integer> beastLevels = new HashMap<>();
    public Map<String, Integer> beastXp = new HashMap<>();
    // Seeded once per beast; drives temperament, traits and preferences.
    public Map<String, Integer> beastPersonalitySeeds = new HashMap<>();
    /**
     * Research counter raised in claimExpedition when a trace of another beast is found; a held
     * research item and the RIFT SENSITIVE trait raise it further.
     */
    public Map<String, Integer> beastTraceCount = new HashMap<>();
    public Map<String, String> beastHeldItems = new HashMap<>();  // exactly one held artifact per beast
    /**
     * Empty strings mean no expedition. hasActiveExpedition needs both a route id known to
     * ExpeditionCatalog and a non-blank beast id.
     */
    public String activeExpeditionId = "";
    public String activeExpeditionBeastId = "";
    /**
     * Total step count at departure; expedition progress is totalSteps minus this baseline, so the
     * count does not reset at midnight.
     */
    public int activeExpeditionStartTotalSteps = 0;
    public long activeExpeditionStartedAt = 0L;
    public int expeditionsCompleted = 0;
    // Field lead left behind by a finished expedition; it expires 48 hours after creation.
    public String pendingExpeditionTraceBeastId = "";
    public String pendingExpeditionTraceRiftType = "";
    public boolean pendingExpeditionTracePinned = false;
    public double pendingExpeditionTraceLatitude = 0.0;
    public double pendingExpeditionTraceLongitude = 0.0;
    /**
     * Built from System.nanoTime, so unlike the rest of the expedition result it cannot be
     * reproduced from the expedition seed.
     */
    public String pendingExpeditionTraceNonce = "";
    public long pendingExpeditionTraceCreatedAt = 0L;
    public String lastExpeditionSummary = "";
    public long lastExpeditionCompletedAt = 0L;
    // Versioned bridge for saves created before the expedition/leveling model became authoritative.
    public int progressionModelVersion = 0;
    /**
     * Day key for beastCareToday; ensureCareDay clears the daily care counts when GameClock
     * reports a newer day.
     */
    public long careDayKey = 0L;
    public java.util.Set<String> favoriteBeasts = new HashSet<>();
    /**
     * Order is kept: transformBeast puts an evolving beast into the same slot, and
     * teamExpeditionMultiplier reads the list.
     */
    public java.util.List<String> activeTeam = new ArrayList<>();               // roster ids
    public Set<String> unlockedEggs = new HashSet<>();
    public List<BeastHistoryEntry> history = new ArrayList<>();
    public Set<String> clearedAreas = new HashSet<>();
    /**
     * Area id to the ids of defeated mobs; isAreaCleared checks a required list against it.
     */
    public Map<String, Set<String>> defeatedMobsPerArea = new HashMap<>();
    public boolean vibrationEnabled = true;
    public boolean soundEnabled = true;
    public boolean reduceMotion = false;
    public boolean permissionsIntroSeen = false;
    public boolean batterySaver = false;
    public String visualStyle = "2D";
    public String multiplayerApiUrl = "https://api.bytebeasts.example/";
    // Legacy endpoint field; ensureDefaults moves it into multiplayerApiUrl and clears it.
    public String multiplayerServerUrl = "";
    public String multiplayerDisplayName = "Hunter";
    /**
     * Onboarding stages seen in this class: stages 3 and 4 show coach mark 4, petting at mark 4
     * moves to stage 5, starting an expedition at mark 5 moves to 6, claiming a mission or goal
     * during stages 3–6 jumps to 7, and having no companion after sanitizing resets it to 0.
     */
    public int onboardingStage = 0;
    /**
     * Migration marker; migrateAfterLoad raises it to 1 after deciding once whether an experienced
     * save should skip the coach marks.
     */
    public int coachMarksVersion = 0;

    // World state: lockouts, pins, field anchors and the timestamps used to prune them.
    public Map<String, Long> riftLockouts = new HashMap<>();
    /**
     * Rift id to the saved encounter; pinnedRift drops an entry once it is no longer resolvable,
     * and pruneWorldHistory drops it 10 minutes after expiry.
     */
    public Map<String, RiftEncounter> pinnedRifts = new HashMap<>();
    public long fieldAnchorWindow = -1L;
    public double fieldAnchorLat = 0.0;
    public double fieldAnchorLon = 0.0;
    public boolean fieldAnchorGuarantee = false;
    public double fieldPrevAnchorLat = 0.0;
    public double fieldPrevAnchorLon = 0.0;
    public boolean fieldPrevAnchorGuarantee = false;
    /**
     * Time each completed world entry was first seen by pruneWorldHistory; keys are "r:" plus a
     * rift encounter id or "e:" plus a field event id, so both kinds share one map.
     */
    public Map<String, Long> worldHistorySeenAt = new HashMap<>();
    /**
     * Marker id to the time it was first revealed; entries older than four days are pruned.
     */
    public Map<String, Long> revealedEncounters = new HashMap<>();
    public boolean tutorialRiftLocal = false;

    // App-local language choice.
    public String language = "system";

    // ---- economy & starter kit ----
    public boolean starterPackGranted = false;   // one-time granted kit

    /**
     * Both flags are transient, so libGDX Json leaves them out of the save file.
     */
    private transient boolean dirty = false;     // save coalescing: flag instead of writing every mutation
    /**
     * Set only by load when a save existed but neither it nor the backup could be read; save()
     * then refuses to write, so the unreadable file is not replaced.
     */
    private transient boolean loadFailed = false;

    /**
     * A new object passes through ensureDefaults just as a loaded one does, so
     * progressionModelVersion is already 1 and the legacy endpoint field is already empty.
     */
    public PlayerData() {
        ensureDefaults();
    }

    /**
     * Each file is deleted in its own try, so a failure on one is logged and the others are still
     * removed.
     */
    public static void deleteSaveFiles() {
        for (String name : new String[]{SAVE_FILE, SAVE_TMP, SAVE_BACKUP}) {
            try {
                FileHandle h = Gdx.files.local(name);
                if (h.exists()) h.delete();
            } catch (Exception e) {
                Gdx.app.error("ByteBeasts", "Could not delete " + name, e);
            }
        }
    }

    /**
     * Binds a wild beast. Only the first binding is a discovery; the return value tells whether
     * the beast was new to the collection.
     */
    public boolean bindWildBeast(String beastId, int level) {
        // Null or blank ids are rejected before any collection is touched.
        if (beastId == null || beastId.isBlank()) return false;
        boolean firstDiscovery = !ownedBeasts.contains(beastId);
        // A beast that is new to the collection starts clean: leftover counters, needs, anchors,
        // moves and level data stored under its id are removed before it is added.
        if (firstDiscovery) {
            for (java.util.Map<String, Integer> counters : companionIntMaps()) counters.remove(beastId);
            beastMoveLoadouts.remove(beastId);
            beastFullnessAt.remove(beastId);
            beastMoodAt.remove(beastId);
            beastEnergyAt.remove(beastId);
            beastXp.remove(beastId);
            beastLevels.remove(beastId);
        }
        // Each call counts toward beastBindCount, but addOwnedBeast raises beastsBound and the
        // daily and weekly bind counters only when the id was not yet owned.
        addOwnedBeast(beastId, true);
        // The requested level is clamped to 1..50: level 0 gives 1, level 80 gives 50.
        int acquired = Math.max(1, Math.min(50, level));
        // Levels only rise: binding at level 12 a beast already at level 15 keeps 15 and its XP,
        // while a beast at level 8 goes to 12 with XP reset to 0.
        if (acquired > beastLevel(beastId)) {
            beastLevels.put(beastId, acquired);
            beastXp.put(beastId, 0);
        }
        return firstDiscovery;
    }

    // ---- companion effective ("time-settled") vitals ----
    // Needs drift in real time; commitCareDrift stores only the whole points that have
    // elapsed since the previous commit.
    private int driftedFullness(String id) {
        int stored = beastHunger.getOrDefault(id, DEFAULT_FULLNESS);
        return decayed(stored, driftUnits(beastFullnessAt, id, FULLNESS_POINT_MS),
                FULLNESS_FLOOR);
    }
    private int driftedMood(String id) {
        int stored = beastFun.getOrDefault(id, DEFAULT_MOOD);
        return decayed(stored, driftUnits(beastMoodAt, id, MOOD_POINT_MS),
                MOOD_FLOOR);
    }
    /**
     * Energy is the opposite of the other needs: it regains one point per 15-minute unit and is
     * capped at 100. For example, stored 40 with 2 hours elapsed gives 40 + 8 = 48.
     */
    private int driftedEnergy(String id) {
        long units = driftUnits(beastEnergyAt, id, ENERGY_POINT_MS);
        return clampNeed((int) Math.min(100L, beastStamina.getOrDefault(id, DEFAULT_ENERGY) + units));
    }

    /**
     * A missing anchor or a clock that has gone backwards yields no drift. Elapsed time is capped
     * at MAX_DRIFT_MS, so a beast left alone for a month drifts as if seven days had passed.
     * Example: 95 minutes with a 30-minute unit gives 3 units.
     */
    private static long driftUnits(java.util.Map<String, Long> anchors, String id, long unitMs) {
        if (id == null) return 0L;
        Long anchor = anchors.get(id);
        if (anchor == null) return 0L;
        long elapsed = GameClock.now() - anchor;
        if (elapsed <= 0L) return 0L;
        return Math.min(elapsed, MAX_DRIFT_MS) / unitMs;
    }

    /**
     * A value already at or below the floor is only clamped, never lowered further. Otherwise it
     * drops by units but not below the floor: stored 82 with 3 units gives 79, and stored 27 with
     * 10 units gives 25 at a floor of 25.
     */
    private static int decayed(int stored, long units, int floor) {
        if (stored <= floor || units <= 0L) return clampNeed(stored);
        return clampNeed((int) Math.max(floor, stored - units));
    }

    /**
     * A null style reads as "unformed"; the lookup falls back to the humanized style text when the
     * string table has no entry.
     */
    public static String careStyleName(String careStyle) {
        String key = "meta.carestyle." + (careStyle == null ? "unformed" : careStyle.toLowerCase(Locale.ROOT));
        return Strings.get(key, KeyBuilder.humanize(careStyle));
    }

    /**
     * Uses the device calendar: day 45 of a year gives year × 1000 + 45, so keys grow across a new
     * year.
     */
    private static long todayKey() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
    }

    /** Maps a wild field to its deterministic catalyst. Keep this in sync if content gains rifts. */
    private static String catalystForRift(String riftType) {
        if (riftType == null) return null;
        // Upper-casing with Locale.ROOT lets "ember" and "EMBER" map to the same catalyst whatever
        // the device locale; unknown types give null, and then no catalyst roll happens.
        switch (riftType.toUpperCase(Locale.ROOT)) {
            case "AQUA": return "aqua_pearl";
            case "EMBER": return "ember_core";
            case "FLORA": return "flora_seed";
            case "STATIC": return "static_coil";
            case "MYSTIC": return "mystic_prism";
            default: return null;
        }
    }

    private static int clampNeed(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /** Converts elapsed real milliseconds into whole decay anchors without surrendering the remainder. */
    private static void commitAnchor(Map<String, Long> anchors, String id, long unitMs, boolean reset) {
        long now = GameClock.now();
        Long old = anchors.get(id);
        // A first anchor, or a forced reset, sets the anchor to now, but never moves an existing
        // anchor backwards. Resets are used when a need sits at its floor or energy is full, where
        // further drift would not change the value.
        if (old == null || reset) { anchors.put(id, old == null ? now : Math.max(old, now)); return; }
        long elapsed = now - old;
        if (elapsed <= 0L) return;
        // Beyond the seven-day cap the remainder is dropped and the anchor restarts at now,
        // matching the capped drift the readers computed.
        if (elapsed > MAX_DRIFT_MS) { anchors.put(id, now); return; }
        // Only whole units are consumed, so the leftover time still counts next time: with a
        // 30-minute unit and 95 minutes elapsed, the anchor advances 90 minutes and the remaining
        // 5 minutes carry over.
        anchors.put(id, old + elapsed / unitMs * unitMs);
    }

    /**
     * Per-beast integer maps that bindWildBeast clears and transformBeast carries over; a map left
     * off this list is neither cleared nor moved by them.
     */
    private List<Map<String, Integer>> companionIntMaps() {
        return Arrays.<Map<String, Integer>>asList(beastStepsTogether, beastBond, beastCareHearts,
                beastFeeds, beastPets, beastPlays, beastRests, beastHunger, beastFun, beastStamina, beastCareToday);
    }

    /**
     * When the source id has no value, the target keeps whatever it already had.
     */
    private static <T> void copyIfPresent(Map<String, T> map, String fromId, String toId) {
        if (map == null) return;
        T value = map.get(fromId);
        if (value != null) map.put(toId, value);
    }

    /**
     * Returns the first id in the egg's list that is present in the loaded content, so unknown ids
     * are skipped rather than failing.
     */
    public static Beast seedBeast(Egg egg) {
        if (egg == null || egg.possibleBeasts == null) return null;
        for (String possibleBeastId : egg.possibleBeasts) {
            Beast beast = ResourceLoader.beasts.get(possibleBeastId);
            if (beast != null) return beast;
        }
        return null;
    }

    // ---- real-world step/KM conversion ----
    public static final float KM_PER_STEP = 0.00075f; // ~750m per 1000 steps
    /**
     * One energy point regained per 15 minutes, one fullness point lost per 30 minutes, one mood
     * point lost per 40 minutes.
     */
    private static final long ENERGY_POINT_MS = 15L * 60L * 1000L;
    private static final long FULLNESS_POINT_MS = 30L * 60L * 1000L;
    private static final long MOOD_POINT_MS = 40L * 60L * 1000L;
    /**
     * Seven days in milliseconds: the most elapsed time that need drift ever counts.
     */
    private static final long MAX_DRIFT_MS = 7L * 24L * 60L * 60L * 1000L;
    // Defaults for a beast without stored needs.
    private static final int DEFAULT_ENERGY = 100;
    /**
     * Needs assumed for a beast with no stored value; energy starts full, while mood and fullness
     * start part-way above their floors.
     */
    private static final int DEFAULT_MOOD = 76;
    private static final int DEFAULT_FULLNESS = 82;
    /**
     * Decay stops at these floors: fullness never drifts below 25 and mood never below 30, though
     * care actions such as PLAY can push fullness lower.
     */
    public static final int FULLNESS_FLOOR = 25;
    public static final int MOOD_FLOOR = 30;
    /**
     * Two hours between REST actions on the same beast.
     */
    public static final long REST_COOLDOWN_MS = 2L * 60L * 60L * 1000L;
    public static final int VITALITY_MAX_USES = 5;
    public static final int INCUBATION_COST = 150;
    public static final int DAILY_CARE_HEARTS = 5;
    public static final int DAILY_TRAINING_LIMIT = 3;
    public static final int TRAINING_ENERGY_COST = 20;
    public static final int PLAY_ENERGY_COST = 8;
    /**
     * Order matters in all four personality tables: personalityIndex picks an entry by position
     * from a beast's stored seed, so reordering or inserting entries changes the temperament or
     * traits of every existing beast.
     */
    private static final String[] TEMPERAMENTS = {
            "CURIOUS", "CALM", "PLAYFUL", "DRIVEN", "SHY", "LOYAL", "BOLD", "GENTLE"
    };
    private static final String[] BEAST_TRAITS = {
            "QUICK LEARNER", "RIFT SENSITIVE", "STOUT", "TREASURE NOSE",
            "NIGHT HUNTER", "FOCUSED", "RESTLESS", "STEADY CORE"
    };
    /**
     * Also the order in which teamSynergySummary checks field matches, so the first field in this
     * list wins when two fields qualify.
     */
    private static final String[] PERSONALITY_RIFTS = {"AQUA", "EMBER", "FLORA", "MYSTIC", "STATIC"};
    private static final String[] PERSONALITY_DAYPARTS = {"MORNING", "DAY", "DUSK", "NIGHT"};

    /**
     * Negative counts are treated as 0; 1000 steps give 0.75 km.
     */
    public static float stepsToKilometers(int steps) {
        return Math.max(0, steps) * KM_PER_STEP;
    }

    /**
     * The interaction confirmation names the actual state change. This avoids making players infer
     * whether a color-coded bar also moved from the small current-beast panel above it.
     */
    public static final class CareResult {
        /**
         * success is false whenever code names a blocked action; the delta fields hold the real
         * change after clamping to 0..100.
         */
        public boolean success;
        public CareAction action;
        public boolean favorite;
        public boolean avoided;
        public boolean resonance;
        public boolean heartsCapped;
        public int bondGain;
        public String itemId;
        public int fullnessDelta;
        public int moodDelta;
        public int energyDelta;
        public int vitalityDelta;
        public long cooldownMs;
        /**
         * Any code other than the blocked ones listed in message(), including the default "ok",
         * falls through to the success text.
         */
        public String code = "ok";
        /** Display name of the beast this result refers to. */
        public String beastName = "";

        // Locale-independent deltas are appended to already-localized clauses.
        private static void appendDelta(StringBuilder out, String label, int delta) {
            // Zero deltas are skipped, a separator is added only between entries, and positive
            // values get an explicit "+" while negatives keep their own minus sign, e.g. label +20
            // · label -8.
            if (delta == 0) return;
            if (out.length() > 0) out.append(" · ");
            out.append(Strings.get(label)).append(delta > 0 ? " +" : " ").append(delta);
        }

        /** Human-readable result for care, item use, or a blocked interaction. */
        public String message() {
            // Blocked outcomes return early with a single sentence; only successful results build
            // the longer message below.
            String item = itemName(itemId);
            switch (code) {
                case "no_beast": return Strings.get("meta.care.no_beast");
                case "no_food": return Strings.get("meta.care.no_food");
                case "full": return Strings.format("meta.care.full", beastName);
                case "tired": return Strings.format("meta.care.tired", beastName);
                case "rest_cooldown": return Strings.format("meta.care.rest_cooldown", beastName, formatDuration(cooldownMs));
                case "rested": return Strings.format("meta.care.rested", beastName);
                case "max_vitality": return Strings.format("meta.item.max_vitality", beastName);
                case "not_usable": return Strings.get("meta.item.not_usable");
                case "no_item": return Strings.get("meta.care.no_item");
                default: break;
            }
            // Non-care items have no needs action.
            if (vitalityDelta > 0) return Strings.format("meta.item.vitality_used", beastName, vitalityDelta);
            // A null action means a non-food item was used; otherwise the sentence names the care
            // action, with PET as the fallback for any action not listed.
            String reward = action == null
                    ? Strings.format("meta.item.used", item, beastName)
                    : action == CareAction.FEED
                        ? Strings.format("meta.care.fed", beastName, item)
                        : action == CareAction.PLAY
                            ? Strings.format("meta.care.played", beastName)
                            : action == CareAction.REST
                                ? Strings.format("meta.care.slept", beastName)
                                : Strings.format("meta.care.petted", beastName);
            StringBuilder msg = new StringBuilder(reward);
            // The trailing period is removed only when at least one clause will follow, so a plain
            // result keeps its full stop.
            if (favorite || avoided || (action != null && (bondGain > 0 || resonance || heartsCapped))) {
                // Strip the sentence ending before appending another clause.
                if (msg.length() > 0 && msg.charAt(msg.length() - 1) == '.') msg.setLength(msg.length() - 1);
            }
            // Favorite and avoided are mutually exclusive here, so the avoided clause appears only
            // when the action is not the favorite.
            if (favorite) msg.append(" · ").append(Strings.get("meta.care.favorite"));
            else if (avoided) msg.append(" · ").append(Strings.format("meta.care.avoided", beastName));
            if (action != null) {
                if (bondGain > 0) msg.append(" · ").append(Strings.format("meta.care.bond_gain", bondGain));
                if (resonance) msg.append(" · ").append(Strings.get("meta.care.resonance"));
                if (heartsCapped) msg.append(" · ").append(Strings.get("meta.care.hearts_capped"));
            }
            return msg.toString();
        }

        /** Short animal reaction: need changes and item results, but no relationship reward. */
        public String needsReaction() {
            return reaction(false);
        }

        /** Reaction including the bond gain. */
        public String reaction() {
            return reaction(true);
        }

        /**
         * Unsuccessful results always give the "none" reaction. With the bond text included and no
         * other change, a single heart is returned instead of an empty string.
         */
        private String reaction(boolean includeBond) {
            if (!success) return Strings.get("meta.care.reaction.none");
            StringBuilder text = new StringBuilder();
            if (includeBond && bondGain > 0) {
                text.append(Strings.format("meta.care.reaction.bond", bondGain));
            }
            appendDelta(text, "meta.need.fullness", fullnessDelta);
            appendDelta(text, "meta.need.mood", moodDelta);
            appendDelta(text, "meta.need.energy", energyDelta);
            if (vitalityDelta > 0) appendDelta(text, "meta.item.hp", vitalityDelta);
            if (text.length() == 0 && includeBond) text.append("♥");
            return text.toString();
        }
    }

    /** Outcome of trainCompanion; failure is empty on success. */
    public static final class TrainingResult {
        /**
         * trainCompanion sets failure to "none" (no companion), "limit" (daily training cap
         * reached) or "energy" (too tired); an empty string means the training happened.
         */
        public String failure = "";
        public int bonusXp;
        public int xp;
        public int bond;
        public int levelsGained;
        public boolean ok() { return failure.isEmpty(); }
    }

    /**
     * These getters compute drifted needs without storing them, so repeated reads change nothing
     * until commitCareDrift runs.
     */
    public int companionHunger(String id) { return driftedFullness(id); }
    public int companionFun(String id) { return driftedMood(id); }
    public int companionStamina(String id) { return driftedEnergy(id); }
    /**
     * A null id gives 0 here instead of reaching the map lookup.
     */
    public int companionBond(String id) {
        return id == null ? 0 : beastBond.getOrDefault(id, 0);
    }
    public int companionCareHearts(String id) { return beastCareHearts.getOrDefault(id, 0); }
    public float companionKilometers(String id) {
        return id == null ? 0f : stepsToKilometers(beastStepsTogether.getOrDefault(id, 0));
    }
    /**
     * The choice comes from the beast's personality seed mixed with a fixed salt, so it stays the
     * same until rerollPersonality changes the seed.
     */
    public CareAction favoriteCareAction(String id) {
        CareAction[] actions = CareAction.values();
        return actions[personalityIndex(id, 29093, actions.length)];
    }
    /**
     * The offset is 1..3 and wraps around the four actions, so the avoided action can never equal
     * the favorite: with FEED (ordinal 1) as favorite and offset 3, the result is (1 + 3) % 4 = 0,
     * PET.
     */
    public CareAction avoidedCareAction(String id) {
        CareAction[] actions = CareAction.values();
        int favorite = favoriteCareAction(id).ordinal();
        int offset = 1 + personalityIndex(id, 11287, actions.length - 1);
        return actions[(favorite + offset) % actions.length];
    }
    /** Stores the drifted needs and advances the decay anchors. */
    public void commitCareDrift(String id) {
        if (id == null || id.isBlank()) return;
        // All three drifted values are computed from the old anchors before any anchor moves;
        // moving an anchor first would make the next read lose the drift that was just stored.
        int hunger = driftedFullness(id), fun = driftedMood(id), energy = driftedEnergy(id);
        beastHunger.put(id, hunger); beastFun.put(id, fun); beastStamina.put(id, energy);
        // Reset flags: a need at its floor, or energy at 100, cannot drift further, so its anchor
        // simply restarts at now instead of keeping a remainder.
        commitAnchor(beastFullnessAt, id, FULLNESS_POINT_MS, hunger <= FULLNESS_FLOOR);
        commitAnchor(beastMoodAt, id, MOOD_POINT_MS, fun <= MOOD_FLOOR);
        commitAnchor(beastEnergyAt, id, ENERGY_POINT_MS, energy >= 100);
    }
    /**
     * Convenience overloads that let FEED pick food from the pack; careFor returns only the
     * message text.
     */
    public CareResult care(Beast beast, CareAction action) { return care(beast, action, null); }
    public String careFor(Beast beast, CareAction action) { return care(beast, action, null).message(); }

    /**
     * Requires a route that ExpeditionCatalog still knows and a non-blank beast id; an unknown
     * route id reads as no expedition.
     */
    public boolean hasActiveExpedition() { return ExpeditionCatalog.byId(activeExpeditionId) != null && activeExpeditionBeastId != null && !activeExpeditionBeastId.isBlank(); }
    public ExpeditionDefinition activeExpedition() { return ExpeditionCatalog.byId(activeExpeditionId); }
    /**
     * Progress is totalSteps minus the baseline, floored at 0: a baseline of 12000 with 15500
     * total steps gives 3500.
     */
    public int expeditionSteps() { return hasActiveExpedition() ? Math.max(0, totalSteps - Math.max(0, activeExpeditionStartTotalSteps)) : 0; }
    public int expeditionRemainingSteps() { ExpeditionDefinition d = activeExpedition(); return d == null ? 0 : Math.max(0, d.targetSteps - expeditionSteps()); }
    public boolean expeditionComplete() { ExpeditionDefinition d = activeExpedition(); return d != null && expeditionSteps() >= d.targetSteps; }

    /**
     * Fails for an unknown route, a blank beast id or while another expedition runs; on success it
     * saves immediately.
     */
    public boolean startExpedition(String routeId, String beastId) {
        ExpeditionDefinition route = ExpeditionCatalog.byId(routeId);
        if (route == null || beastId == null || beastId.isBlank() || hasActiveExpedition()) return false;
        // The beast must be owned or be the current companion.
        if (!ownedBeasts.contains(beastId) && (currentBeast == null || !beastId.equals(currentBeast.id))) return false;
        activeExpeditionId = route.id; activeExpeditionBeastId = beastId; activeExpeditionStartTotalSteps = Math.max(0, totalSteps); activeExpeditionStartedAt = System.currentTimeMillis();
        // Advances onboarding from coach mark 5 to stage 6 when the expedition mark is showing.
        if (activeCoachMark() == 5) onboardingStage = 6;
        save(); return true;
    }
    /** Cancellation is free; the step baseline restarts from the current total. */
    public void cancelExpedition() { activeExpeditionId=""; activeExpeditionBeastId=""; activeExpeditionStartTotalSteps=Math.max(0,totalSteps); activeExpeditionStartedAt=0L; save(); }

    // A field lead stays valid for 48 hours (172800000 ms) after creation.
    public boolean hasExpeditionLead() {
        // The lead needs a beast id present in the loaded content. A creation time of 0 or less
        // never expires here, but ensureDefaults stamps such leads with the current time on load.
        return pendingExpeditionTraceBeastId != null && !pendingExpeditionTraceBeastId.isBlank()
                && ResourceLoader.beasts.containsKey(pendingExpeditionTraceBeastId)
                && (pendingExpeditionTraceCreatedAt <= 0L
                || System.currentTimeMillis() < pendingExpeditionTraceCreatedAt + WorldService.EXPEDITION_LEAD_TTL_MS);
    }
    /**
     * Long.MAX_VALUE stands for no expiry when the creation time is unset; 0 means there is no
     * valid lead.
     */
    public long expeditionLeadExpiresAt() {
        if (!hasExpeditionLead()) return 0L;
        return pendingExpeditionTraceCreatedAt <= 0L ? Long.MAX_VALUE
                : pendingExpeditionTraceCreatedAt + WorldService.EXPEDITION_LEAD_TTL_MS;
    }
    /**
     * Same as clearExpeditionLead, including the immediate save.
     */
    public void abandonExpeditionLead() { clearExpeditionLead(); }
    /**
     * Resets every lead field, including the pin coordinates and nonce, and saves at once.
     */
    public void clearExpeditionLead() {
        pendingExpeditionTraceBeastId = ""; pendingExpeditionTraceRiftType = "";
        pendingExpeditionTracePinned = false; pendingExpeditionTraceLatitude = 0.0;
        pendingExpeditionTraceLongitude = 0.0; pendingExpeditionTraceNonce = "";
        pendingExpeditionTraceCreatedAt = 0L;
        save();
    }

    /**
     * Looks up a temperament-specific note and falls back to the default note when the string
     * table lacks it.
     */
    private String personalityExpeditionLine(String beastId) {
        String temperament = companionTemperament(beastId);
        String key = "world.exp.note." + (temperament == null ? "default" : temperament.toLowerCase(Locale.ROOT));
        return Strings.has(key) ? Strings.get(key) : Strings.get("world.exp.note.default");
    }

    // Expedition rewards are deterministic from the route, the beast, the start time and the
    // step baseline of the run.
    public ExpeditionOutcome claimExpedition() {
        // Returns null, and changes nothing, unless a known route is active and its step target
        // has been reached.
        ExpeditionDefinition route = activeExpedition();
        if (route == null || !expeditionComplete()) return null;
        Beast beast = ResourceLoader.beasts.get(activeExpeditionBeastId);
        // If the expedition beast no longer exists in the content, the run is cancelled without a
        // reward.
        if (beast == null) { cancelExpedition(); return null; }
        // The seed mixes the route id, beast id, start time and step baseline, so a claim of the
        // same run always rolls the same values. The draws below happen in a fixed order, so
        // adding or moving any rng call changes every later result for the same seed.
        long finalSeed = ((((360598665L + route.id.hashCode())*31L
                + beast.id.hashCode())*31L + activeExpeditionStartedAt)*31L)
                + activeExpeditionStartTotalSteps;
        Random rng = new Random(finalSeed);
        ExpeditionOutcome result = new ExpeditionOutcome();
        result.routeName = route.displayName(); result.routeType = route.type;
        result.beastName = beast.displayName;
        // Count steps earned after departure.
        result.steps = Math.max(route.targetSteps, expeditionSteps());
        boolean affinity = route.type.equalsIgnoreCase(favoriteRiftType(beast.id));
        String temperament = companionTemperament(beast.id);
        // Team synergy (1.0, 1.03 or 1.05) is multiplied by 1.1 when the route matches the beast's
        // favorite rift type, and DRIVEN adds a flat 0.05 on top.
        float personality = teamExpeditionMultiplier(route.type) * (affinity ? 1.1f : 1f);
        if ("DRIVEN".equals(temperament)) personality += 0.05f;
        // Example: base 40, a roll of 6 and a multiplier of 1.15 give round(46 × 1.15) =
        // round(52.9) = 53 bytes; the result is never below 1.
        result.bytes = Math.max(1, Math.round((rng.nextInt(13) + route.baseBytes) * personality));
        // Integer division: a 2000-step route gives 2000 / 400 + 8 = 13 beast XP, and a 1000-step
        // route gives 2 + 8 = 10.
        result.beastXp = route.targetSteps / 400 + 8;
        if ("DRIVEN".equals(temperament)) result.beastXp += 2;
        // Bond is 1, or 2 for LOYAL beasts, plus any held bond item's bonus.
        result.bond = heldBondBonus(beast.id) + ("LOYAL".equals(temperament) ? 2 : 1);
        result.personalityNote = affinity ? Strings.format("world.exp.note.affinity", beast.displayName, KeyBuilder.label("field.", route.type)) : personalityExpeditionLine(beast.id);
        addBytes(result.bytes); addBeastXp(beast.id, result.beastXp);
        beastBond.put(beast.id, beastBond.getOrDefault(beast.id,0)+result.bond);
        // Loot pool: every item flagged as expedition loot, sorted by id so the seeded roll is stable.
        java.util.ArrayList<Item> loot = new java.util.ArrayList<Item>();
        // Null items and items without an id are skipped, and sorting by id makes the pool order
        // independent of map iteration order.
        for (Item item : ResourceLoader.items.values()) if (item != null && item.id != null && item.isExpeditionLoot()) loot.add(item);
        Collections.sort(loot, Comparator.comparing((Item i) -> i.id));
        String catalyst = catalystForRift(route.type);
        // Example: an affinity route of 4000 steps or more gives 5 + 4 + 2 = 11, an 11% catalyst
        // chance.
        int catalystChance = 5 + (affinity ? 4 : 0) + (route.targetSteps >= 4000 ? 2 : 0);
        // The catalyst roll consumes an rng draw only when the route type has a catalyst that
        // exists in the content; a won catalyst replaces the loot roll entirely.
        if (catalyst != null && ResourceLoader.items.containsKey(catalyst) && rng.nextInt(100) < catalystChance) {
            result.itemId = catalyst; result.itemCount = 1; addItem(catalyst, 1);
        } else {
            // Example: affinity, CURIOUS and TREASURE NOSE together give 38 + 10 + 8 + 10 = 66%; a
            // held treasure item adds its value, at least 6.
            int lootChance = 38 + (affinity?10:0) + ("CURIOUS".equals(temperament)?8:0) + (hasBeastTrait(beast.id, "TREASURE NOSE")?10:0);
            Item held = ResourceLoader.items.get(heldItem(beast.id));
            if (held != null && "treasure".equalsIgnoreCase(held.heldEffect)) lootChance += Math.max(6, held.heldValue);
            if (!loot.isEmpty() && rng.nextInt(100) < lootChance) {
                Item reward = loot.get(rng.nextInt(loot.size())); result.itemId = reward.id;
                // Routes of 4000 steps or more have an even chance of doubling the loot item;
                // shorter routes always give one.
                result.itemCount = route.targetSteps >= 4000 && rng.nextBoolean() ? 2 : 1;
                addItem(reward.id, result.itemCount);
            }
        }
        // The trace candidate is drawn from the same seeded rng, after any loot draws.
        Beast trace = expeditionTraceCandidate(route.type, beast.id, rng);
        if (trace != null) {
            result.traceBeastId=trace.id; result.researchBefore=ResearchProgress.percent(this,trace);
            // Each trace adds 1 to the found beast's count, plus the expedition beast's held
            // research bonus and 1 more for RIFT SENSITIVE.
            beastTraceCount.put(trace.id,beastTraceCount.getOrDefault(trace.id,0)+1+ heldResearchBonus(beast.id)+(hasBeastTrait(beast.id,"RIFT SENSITIVE")?1:0));
            beastObservedRiftTypes.computeIfAbsent(trace.id,k->new HashSet<String>()).add(route.type);
            result.researchAfter=ResearchProgress.percent(this,trace);
            // Example: CURIOUS with affinity and no research item on a 6000-step route gives 28 +
            // 17 + 10 + 8 = 63; whatever the sum, the chance is capped at 75%.
            int chance = 28 + ("CURIOUS".equals(temperament)?17:0) + (affinity?10:0) + (heldResearchBonus(beast.id)*12) + (route.targetSteps >= 6000 ? 8 : 0);
            if (rng.nextInt(100) < Math.min(75, chance)) {
                pendingExpeditionTraceBeastId=trace.id; pendingExpeditionTraceRiftType=route.type;
                pendingExpeditionTracePinned=false; pendingExpeditionTraceLatitude=0.0;
                pendingExpeditionTraceLongitude=0.0;
                // The nonce mixes nanoTime with the seed and keeps 28 bits, written in base 36.
                pendingExpeditionTraceNonce=Long.toString((System.nanoTime()^finalSeed)&0x0fffffffL,36);
                pendingExpeditionTraceCreatedAt=System.currentTimeMillis();
                result.fieldLead=true;
            }
        }
        expeditionsCompleted++; lastExpeditionCompletedAt=System.currentTimeMillis();
        lastExpeditionSummary = Strings.format("world.exp.summary", route.displayName(), result.steps, result.bytes);
        // The step baseline moves to the current total so a new run starts counting from zero.
        activeExpeditionId=""; activeExpeditionBeastId=""; activeExpeditionStartTotalSteps=Math.max(0,totalSteps); activeExpeditionStartedAt=0L;
        save(); return result;
    }

    // Resets weekly and daily counters when a new period starts; returns true only on a new day.
    public boolean rollOverPeriods() {
        // The week is checked before the day; a new week clears weekly counters and claims but
        // does not change the return value.
        long week=GameClock.weekKey(); if(GameClock.isNewer(week,weekKey)){weekKey=week;weeklySteps=0;weeklyRifts=0;weeklyBinds=0;claimedWeeklyGoals.clear();markDirty();}
        long day=GameClock.dayKey();
        // A new day resets steps, the daily mission counters and claims, and only this branch
        // returns true.
        if (GameClock.isNewer(day,stepDayKey)){stepDayKey=day;stepsToday=0;dailyRifts=0;dailyBinds=0;dailyItemsUsed=0;dailyTrainings=0;claimedMissions.clear();markDirty();return true;}
        return false;
    }
    /**
     * Unlike binding, hatching does not raise beastsBound or the bind counters; it also unparks
     * the id and returns whether it was newly owned.
     */
    public boolean addHatchedBeast(String beastId) { if(beastId==null||beastId.isBlank()) return false;
        long now = GameClock.now(); beastFirstSeenAt.putIfAbsent(beastId, now); beastFirstBoundAt.putIfAbsent(beastId, now); beastLevels.putIfAbsent(beastId,1);beastXp.putIfAbsent(beastId,0); personalitySeed(beastId); boolean added=ownedBeasts.add(beastId); parkedBeasts.remove(beastId); markDirty(); return added;}

    /**
     * Unknown and null mission ids report 0 progress; "steps" and "explore" both read the day's
     * step count.
     */
    public int dailyMissionProgress(String missionId) {
        if (missionId == null) return 0;
        switch (missionId) {
            case "steps": case "explore": return stepsToday;
            case "rift": return dailyRifts;
            case "bind": return dailyBinds;
            case "item": return dailyItemsUsed;
            case "train": return dailyTrainings;
            default: return 0;
        }
    }

    /**
     * Unknown and null goal ids report 0 progress.
     */
    public int weeklyGoalProgress(String goalId) {
        if (goalId == null) return 0;
        switch (goalId) { case "weekly_steps": return weeklySteps; case "weekly_rifts": return weeklyRifts; case "weekly_binds": return weeklyBinds; default: return 0; }
    }

    /**
     * Claimable only when progress meets the target and the mission has not already been marked
     * claimed.
     */
    public boolean isMissionClaimable(DailyMissions.Mission mission) {
        return mission != null && dailyMissionProgress(mission.id) >= mission.target
                && !claimedMissions.getOrDefault(mission.id, Boolean.FALSE);
    }

    public boolean isWeeklyGoalClaimable(WeeklyGoals.Goal goal) {
        return goal != null && weeklyGoalProgress(goal.id) >= goal.target
                && !claimedWeeklyGoals.getOrDefault(goal.id, Boolean.FALSE);
    }

    /**
     * Rolls periods over first, so a mission completed on an earlier day cannot be claimed against
     * today's counters.
     */
    public boolean claimMission(DailyMissions.Mission mission) {
        rollOverPeriods();
        if (!isMissionClaimable(mission)) return false;
        claimedMissions.put(mission.id, Boolean.TRUE);
        addBytes(mission.reward);
        if (mission.rewardItem != null) addItem(mission.rewardItem, 1);
        // Claiming any mission or goal during onboarding stages 3–6 ends the coach marks by
        // jumping to stage 7.
        if (onboardingStage >= 3 && onboardingStage <= 6) onboardingStage = 7;
        save();
        return true;
    }

    public boolean claimWeeklyGoal(WeeklyGoals.Goal goal) {
        rollOverPeriods();
        if (!isWeeklyGoalClaimable(goal)) return false;
        claimedWeeklyGoals.put(goal.id, Boolean.TRUE);
        addBytes(goal.rewardBytes);
        if (goal.rewardItem != null) addItem(goal.rewardItem, 1);
        if (onboardingStage >= 3 && onboardingStage <= 6) onboardingStage = 7;
        save();
        return true;
    }

    /**
     * Also rolls periods over, so the badge count never includes stale claims.
     */
    public int claimableMissionCount() {
        rollOverPeriods();
        int count = 0;
        for (DailyMissions.Mission mission : DailyMissions.today) if (isMissionClaimable(mission)) count++;
        for (WeeklyGoals.Goal goal : WeeklyGoals.goals) if (isWeeklyGoalClaimable(goal)) count++;
        return count;
    }

    /**
     * Ids not in the list stay unclaimed anyway, because claims default to false.
     */
    public void resetDailyMissions(List<String> missionIds) {
        claimedMissions.clear();
        for (String missionId : missionIds) claimedMissions.put(missionId, Boolean.FALSE);
    }

    /**
     * The reward grows by 5 per streak day and stops at day 7: streak 1 gives 10, streak 3 gives
     * 20, streak 7 or more gives 40; a streak of 0 is treated as day 1.
     */
    public static int loginRewardFor(int streak) { int cycleDay=Math.max(0,Math.min(6,streak-1)); return 10+(cycleDay*5); }
    /**
     * Claimable only when today is newer than the later of the stored login day and the day of the
     * last claim.
     */
    public boolean canClaimLoginReward() { long lastClaimDay=lastLoginClaimed>0L?GameClock.dayKey(lastLoginClaimed):0L; return GameClock.isNewer(GameClock.dayKey(),Math.max(lastLoginDayKey,lastClaimDay)); }
    /**
     * The streak continues only when the last known day is exactly the day before today; a gap, or
     * no earlier claim, restarts it at 1.
     */
    public int claimLoginReward() { if(!canClaimLoginReward()) return 0; long today=GameClock.dayKey(); long lastClaimDay=lastLoginClaimed>0L?GameClock.dayKey(lastLoginClaimed):0L; long lastKnownDay=Math.max(lastLoginDayKey,lastClaimDay); dailyLoginStreak=lastKnownDay>0L&&lastKnownDay==GameClock.previousDayKey(today)?dailyLoginStreak+1:1; int reward=loginRewardFor(dailyLoginStreak); addBytes(reward); lastLoginDayKey=today; lastLoginClaimed=GameClock.now(); markDirty(); return reward; }

    // ---- onboarding coach marks ----
    public int activeCoachMark() {
        // Stages 3 and 4 both show mark 4; stages 5 and 6 show their own mark; every other stage
        // shows none (0).
        if (onboardingStage == 3 || onboardingStage == 4) return 4;
        return onboardingStage == 5 || onboardingStage == 6 ? onboardingStage : 0;
    }

    /**
     * Moves to the stage after the shown mark, so stage 3 or 4 goes to 5 and stage 6 goes to 7;
     * with no mark shown it does nothing.
     */
    public void advanceCoachMark() {
        int mark = activeCoachMark();
        if (mark == 0) return;
        onboardingStage = mark + 1;
        markDirty();
    }

    /**
     * Runs the coach-mark migration once: saves already in onboarding whose player has bound more
     * than 3 beasts, finished an expedition or stabilized more than 5 rifts skip straight to stage
     * 7.
     */
    public void migrateAfterLoad() {
        if (coachMarksVersion < 1) {
            if (onboardingStage >= 3) if (beastsBound > 3 || expeditionsCompleted > 0 || riftsStabilized > 5) onboardingStage = 7;
            coachMarksVersion = 1;
        }
        // Settles the current companion's drift at load time so stored needs and anchors start
        // from a consistent point.
        if (currentBeast != null) commitCareDrift(currentBeast.id);
    }

    // ---- Battle-move loadouts ----
    /**
     * Returns up to four moves: saved slots first, then blank slots filled from the beast's own
     * moves and its type's default moves.
     */
    public java.util.List<String> movesFor(Beast beast) {
        // Saved slots keep their positions; null, blank or duplicate saved entries leave their
        // slot blank so the fill step below can use it.
        if (beast == null || beast.id == null) return Collections.emptyList();
        ArrayList<String> saved = beastMoveLoadouts.get(beast.id);
        ArrayList<String> moves = new ArrayList<>(Arrays.asList("", "", "", ""));
        if (saved != null) {
            for (int i = 0; i < Math.min(4, saved.size()); i++) {
                String move = saved.get(i);
                // Example: saved [slash, "", slash] keeps slash in slot 0 and leaves slots 1 and 2
                // blank.
                if (move != null && !move.isBlank() && !moves.contains(move)) moves.set(i, move);
            }
        }
        ArrayList<String> pool = new ArrayList<>();
        if (beast.moves != null) pool.addAll(beast.moves);
        // The beast's own moves come before its type's default moves, so they are preferred when
        // blank slots are filled.
        pool.addAll(Arrays.asList(BattleRules.defaultMoves(beast.type)));
        for (int i = 0; i < 4; i++) {
            if (!moves.get(i).isBlank()) continue;
            for (String candidate : pool) {
                if (candidate == null || candidate.isBlank()) continue;
                if (!moves.contains(candidate)) { moves.set(i, candidate); break; }
            }
        }
        // Slots the pool could not fill are dropped, so a beast with few known moves gets a list
        // shorter than four.
        moves.removeIf(String::isEmpty);
        return moves;
    }

    /** Puts a move into a slot, swapping it if it is already equipped in another slot. */
    public void equipMove(Beast beast, String moveId, int slotIndex) {
        // Works from the resolved list, so auto-filled moves become saved slots once any move is
        // equipped.
        if (beast == null || beast.id == null || moveId == null || moveId.isBlank()) return;
        ArrayList<String> moves = new ArrayList<>(movesFor(beast));
        while (moves.size() < 4) moves.add("");
        // Out-of-range slot indexes are clamped to 0..3 instead of being rejected.
        int target = Math.max(0, Math.min(3, slotIndex));
        int current = moves.indexOf(moveId);
        // Equipping a move that sits in another slot swaps the two: [a, b, c, d] with c into slot
        // 0 becomes [c, b, a, d].
        if (current >= 0 && current != target) java.util.Collections.swap(moves, current, target);
        else moves.set(target, moveId);
        beastMoveLoadouts.put(beast.id, moves);
        save();
    }

    /**
     * True only for slots the player saved explicitly, not for slots filled by movesFor.
     */
    public boolean isMoveSlotSaved(Beast beast, int slotIndex) {
        if (beast == null || beast.id == null) return false;
        List<String> moves = beastMoveLoadouts.get(beast.id);
        return moves != null && slotIndex >= 0 && slotIndex < moves.size()
                && moves.get(slotIndex) != null && !moves.get(slotIndex).isBlank();
    }

    /** Sets a beast's needs directly and restarts their drift anchors. */
    public void setNeeds(String beastId, int hunger, int fun, int stamina) {
        // Values are clamped to 0..100, and all three anchors restart at now, so no old drift
        // applies afterwards.
        if (beastId==null || beastId.isBlank()) return;
        beastHunger.put(beastId, clampNeed(hunger)); beastFun.put(beastId, clampNeed(fun)); beastStamina.put(beastId, clampNeed(stamina));
        long now=GameClock.now(); beastFullnessAt.put(beastId,now); beastMoodAt.put(beastId,now); beastEnergyAt.put(beastId,now);
        syncLegacyCompanionVitals(beastId);
        markDirty();
    }

    /** Mirrors the current companion's needs into the legacy hunger/fun/stamina fields. */
    private void syncLegacyCompanionVitals(String beastId) {
        // Only the current companion's needs are mirrored into the legacy fields.
        if (currentBeast==null || !beastId.equals(currentBeast.id)) return;
        hunger=companionHunger(beastId); fun=companionFun(beastId); stamina=companionStamina(beastId);
    }

    // ---- beast levels ----
    public int addBeastXp(String beastId, int amount) { if(beastId==null||beastId.isBlank())return 0; if(amount<=0)return 0; int gained=0, currentLevel=beastLevel(beastId); int remaining=beastExperience(beastId)+amount; while(currentLevel<50 && remaining>=getBeastXpForNextLevel(currentLevel)){remaining-=getBeastXpForNextLevel(currentLevel);currentLevel++;gained++;}if(currentLevel>=50)remaining=0;beastLevels.put(beastId,currentLevel);beastXp.put(beastId,Math.max(0,remaining));return gained; }

    // ---- companion management & training ----
    public static int getBeastXpForNextLevel(int beastLevel) {
        // Cost of the next level: 70 at level 1, rising 30 per level (100 at level 2, 190 at level
        // 5). addBeastXp spends XP level by level against these costs: level 1 with 50 XP plus 60
        // more reaches level 2 with 40 left over. Levels stop at 50, where leftover XP is zeroed.
        int clamped = Math.max(1, beastLevel);
        return 70 + ((clamped - 1) * 30);
    }

    /**
     * Null, blank or unknown ids read as level 1; stored values below 1 are raised to 1.
     */
    public int beastLevel(String beastId) { return beastId==null||beastId.isBlank()?1:Math.max(1,beastLevels.getOrDefault(beastId,1)); }
    public int beastExperience(String beastId) { return beastId==null||beastId.isBlank()?0:Math.max(0,beastXp.getOrDefault(beastId,0)); }
    /**
     * A fraction in 0..1 of the way to the next level; level 50 always reports 1.
     */
    public float beastLevelProgress(String beastId) {int level=beastLevel(beastId);if(level>=50)return 1f;return Math.min(1f,beastExperience(beastId)/(float)getBeastXpForNextLevel(level));}

    /**
     * Turns "QUICK LEARNER" into "quick_learner" for string-table keys.
     */
    private static String traitKey(String trait) { return trait == null ? "" : trait.trim().toLowerCase(Locale.ROOT).replace(' ', '_'); }
    public static String traitName(String trait) { return KeyBuilder.label("trait.", trait); }
    public String traitEffectSummary(String trait) { return Strings.get("meta.trait." + traitKey(trait) + ".effect", Strings.get("meta.trait.default.effect")); }
    /**
     * Trait bonuses used elsewhere: FOCUSED gives 1 starting focus, STEADY CORE 6 starting
     * stamina, STOUT 6 extra max HP.
     */
    public int traitStartingFocus(String beastId) { return hasBeastTrait(beastId, "FOCUSED") ? 1 : 0; }
    public int traitStartingStamina(String beastId) { return hasBeastTrait(beastId, "STEADY CORE") ? 6 : 0; }
    public int traitVitalityBonus(String beastId) { return hasBeastTrait(beastId, "STOUT") ? 6 : 0; }

    /** Copy all hunter-owned continuity when a beast changes identity. */
    public void transferBeastProgression(String fromId, String toId) {
        // Copies level, XP, personality seed and needs to the new id but leaves ownership, bond
        // and counters to the caller.
        if (fromId == null || toId == null) return;
        beastLevels.put(toId, beastLevel(fromId)); beastXp.put(toId, beastExperience(fromId)); beastPersonalitySeeds.put(toId, personalitySeed(fromId));
        // The held item moves rather than being copied, so it cannot end up on both ids.
        String heldItemId = beastHeldItems.remove(fromId); if (heldItemId != null && !heldItemId.isBlank()) beastHeldItems.put(toId, heldItemId);
        // Preserve the visible needs without crediting elapsed real time to the recipient.
        commitCareDrift(fromId);
        // Values and their anchors are copied together after the commit, so the recipient
        // continues the same drift without gaining extra elapsed time.
        copyIfPresent(beastHunger, fromId, toId); copyIfPresent(beastFun, fromId, toId); copyIfPresent(beastStamina, fromId, toId);
        copyIfPresent(beastFullnessAt, fromId, toId); copyIfPresent(beastMoodAt, fromId, toId); copyIfPresent(beastEnergyAt, fromId, toId);
        copyIfPresent(beastLastRestAt, fromId, toId); copyIfPresent(beastVitalityBoosts, fromId, toId);
    }

    public void addOwnedBeast(String beastId) { addOwnedBeast(beastId, true); }

    /**
     * First-seen and first-bound times are set only once. Bind statistics grow only when
     * countAsBind is true, and the totals only when the id is new.
     */
    public void addOwnedBeast(String beastId, boolean countAsBind) {
        if (beastId == null) return;
        beastFirstSeenAt.putIfAbsent(beastId, System.currentTimeMillis());
        beastFirstBoundAt.putIfAbsent(beastId, System.currentTimeMillis());
        if (countAsBind) beastBindCount.put(beastId, beastBindCount.getOrDefault(beastId, 0) + 1);
        beastLevels.putIfAbsent(beastId, 1); beastXp.putIfAbsent(beastId, 0);
        personalitySeed(beastId);
        // Re-adding an owned beast leaves beastsBound and the daily and weekly bind counts
        // unchanged.
        if (ownedBeasts.add(beastId) && countAsBind) {
            beastsBound++;
            dailyBinds++;
            weeklyBinds++;
        }
    }

    public void addUnlockedEgg(String eggId) { if (eggId != null) unlockedEggs.add(eggId); }

    /**
     * Moves a beast's progress, counters, moves, held item and team slot to its new form.
     * Moves the new form cannot use are cleared.
     */
    public void transformBeast(String fromId, String toId, int cosmeticBond) {
        // Nothing happens for null ids or when a beast would become itself.
        if (fromId == null || toId == null || fromId.equals(toId)) return;
        boolean alreadyOwnedTarget = ownedBeasts.contains(toId);
        int sourceLevel = beastLevel(fromId);
        int sourceXp = beastExperience(fromId);
        // The target takes the source's level and XP when it was not owned, or when the source is
        // ahead: level 12 with 30 XP replaces level 12 with 10 XP, but not level 13.
        if (!alreadyOwnedTarget || sourceLevel > beastLevel(toId) || sourceLevel == beastLevel(toId) && sourceXp > beastExperience(toId)) { beastLevels.put(toId, sourceLevel); beastXp.put(toId, sourceXp); }
        for (Map<String, Integer> values : companionIntMaps()) {
            Integer value = values.get(fromId); if (value == null) continue;
            // Steps and bond are copied and stay on the old id as well; the other counters move.
            if (values == beastStepsTogether || values == beastBond) values.put(toId, alreadyOwnedTarget ? Math.max(value, values.getOrDefault(toId, 0)) : value);
            else { values.put(toId, alreadyOwnedTarget ? Math.max(value, values.getOrDefault(toId, 0)) : value); values.remove(fromId); }
        }
        // Any cosmetic bond is added on top of the copied or merged bond.
        if (cosmeticBond > 0) beastBond.put(toId, beastBond.getOrDefault(toId, 0) + cosmeticBond);
        // Temperament is inherited unless the target was already owned.
        if (!alreadyOwnedTarget) beastPersonalitySeeds.put(toId, personalitySeed(fromId));

        // The source loadout is always removed; it is remapped only when the target exists in the
        // content and an already-owned target has no loadout of its own.
        java.util.ArrayList<String> moves = beastMoveLoadouts.remove(fromId); Beast target = ResourceLoader.beasts.get(toId);
        if (moves != null && target != null && !(alreadyOwnedTarget && beastMoveLoadouts.containsKey(toId))) {
            Set<String> allowed = new HashSet<String>(); if (target.moves != null) allowed.addAll(target.moves); allowed.addAll(Arrays.asList(BattleRules.defaultMoves(target.type)));
            // Moves the new form cannot use become blank slots, so the slots keep their positions
            // and movesFor fills the blanks later.
            java.util.ArrayList<String> remapped = new java.util.ArrayList<String>(); for (String move : moves) remapped.add(move == null || !allowed.contains(move) ? "" : move); beastMoveLoadouts.put(toId, remapped);
        }
        // A held item goes to the new form when it holds nothing yet; otherwise it returns to the inventory.
        String fromItem = beastHeldItems.remove(fromId); if (fromItem != null && !fromItem.isBlank()) { if (heldItem(toId) == null) beastHeldItems.put(toId, fromItem); else addItem(fromItem, 1); }
        // Favorite status moves to the new id.
        if (favoriteBeasts.remove(fromId)) favoriteBeasts.add(toId);
        // If the new form is already on the team, the old slot is removed instead of creating a
        // duplicate.
        int teamIndex = activeTeam.indexOf(fromId); if (teamIndex >= 0) { if (activeTeam.contains(toId)) activeTeam.remove(teamIndex); else activeTeam.set(teamIndex, toId); }
        if (fromId.equals(activeExpeditionBeastId)) activeExpeditionBeastId = toId;
        // The companion switches only when the target exists in the content, so a missing target
        // leaves currentBeast pointing at the old form.
        if (currentBeast != null && fromId.equals(currentBeast.id) && target != null) currentBeast = target;
        // The old id leaves the collection and its level data is removed; adding the new id does
        // not count as a bind.
        beastLevels.remove(fromId); beastXp.remove(fromId); ownedBeasts.remove(fromId); addOwnedBeast(toId, false);
    }

    /**
     * Requires an owned beast, a holdable item and at least one in the inventory. Any item already
     * held goes back to the inventory first, so equipping the same item again leaves the counts
     * unchanged.
     */
    public boolean equipHeldItem(String beastId, String itemId) { if(beastId==null||itemId==null||!ownedBeasts.contains(beastId))return false;Item item=ResourceLoader.items.get(itemId);if(item==null||!item.holdable||inventory.getOrDefault(itemId,0)<=0)return false;String old=heldItem(beastId);if(old!=null){addItem(old,1);}if(!removeItem(itemId))return false;beastHeldItems.put(beastId,itemId);return true; }
    /**
     * Returns false when nothing is held; otherwise the item goes back to the inventory.
     */
    public boolean unequipHeldItem(String beastId) { String held=heldItem(beastId);if(held==null)return false;beastHeldItems.remove(beastId);addItem(held,1);return true; }
    /**
     * Blank stored values count as no held item.
     */
    public String heldItem(String beastId) {
        if (beastId == null || beastHeldItems == null) return null;
        String itemId = beastHeldItems.get(beastId);
        return itemId != null && !itemId.isBlank() ? itemId : null;
    }
    /**
     * Held-item bonuses only apply to items whose heldEffect matches, and each gives at least 1.
     */
    public int heldBondBonus(String beastId) { Item item=ResourceLoader.items.get(heldItem(beastId));return item!=null&&"bond".equalsIgnoreCase(item.heldEffect)?Math.max(1,item.heldValue):0; }
    public int heldResearchBonus(String beastId) { Item item=ResourceLoader.items.get(heldItem(beastId));return item!=null&&"research".equalsIgnoreCase(item.heldEffect)?Math.max(1,item.heldValue):0; }
    /**
     * Effects ending in "_resonance" other than the named ones are typed resonances; cutting off
     * the 10-character suffix leaves the field type, e.g. "ember_resonance" gives "ember".
     */
    public String heldItemEffectSummary(String beastId) {
        String id=heldItem(beastId); Item item=id==null?null:ResourceLoader.items.get(id);
        if(item==null)return Strings.get("meta.held.none"); String e=item.heldEffect==null?"":item.heldEffect.toLowerCase(Locale.ROOT);
        switch(e){case "bond":return Strings.format("meta.held.bond",Math.max(1,item.heldValue));case "stamina":return Strings.format("meta.held.stamina",Math.max(4,item.heldValue));case "research":return Strings.get("meta.held.research");case "treasure":return Strings.get("meta.held.treasure");case "quick_focus":return Strings.get("meta.held.focus");case "resonance":return Strings.format("meta.held.resonance",heldItemVitalityBonus(beastId));case "royal_resonance":return Strings.format("meta.held.royal",heldItemVitalityBonus(beastId));case "major_resonance":return Strings.get("meta.held.major");default:if(e.endsWith("_resonance"))return Strings.format("meta.held.typed",heldItemVitalityBonus(beastId),KeyBuilder.label("field.",e.substring(0,e.length()-10)));return Strings.get("meta.held.active");}
    }
    /**
     * Every resonance effect gives at least 3 extra max HP; other held effects give none.
     */
    public int heldItemVitalityBonus(String beastId) { String id=heldItem(beastId);Item item=id==null?null:ResourceLoader.items.get(id);if(item==null||item.heldEffect==null)return 0;String e=item.heldEffect.toLowerCase(Locale.ROOT);return e.endsWith("_resonance")||"resonance".equals(e)||"royal_resonance".equals(e)?Math.max(3,item.heldValue):0; }

    /**
     * DRIVEN and QUICK LEARNER each add 5% of base XP, at least 1: base 20 gives 1 for each, so 2
     * with both.
     */
    public int trainingXpBonus(String beastId, int baseXp) { int bonus=0; if("DRIVEN".equals(companionTemperament(beastId)))bonus+=Math.max(1,Math.round(baseXp*0.05f)); if(hasBeastTrait(beastId,"QUICK LEARNER"))bonus+=Math.max(1,Math.round(baseXp*0.05f)); return bonus; }

    /**
     * Shorthand with a relationship base of 2.
     */
    public boolean completeRift(String encounterId, String riftType, int rewardBytes, int rewardXp, String itemId, int quantity) { return completeRift(encounterId,riftType,rewardBytes,rewardXp,itemId,quantity,2); }
    public boolean completeRift(String encounterId, String riftType, int rewardBytes, int rewardXp, String itemId, int quantity, int relationshipBase) {
        // Each encounter id pays out only once; a repeat returns false and changes nothing.
        if (encounterId == null || completedRiftEncounters.contains(encounterId)) return false;
        completedRiftEncounters.add(encounterId); riftsStabilized++; dailyRifts++; weeklyRifts++;
        if (riftType != null) discoveredRiftTypes.add(riftType);
        addBytes(rewardBytes); addHunterXp(rewardXp);
        bond += Math.max(0, relationshipBase);
        // The companion earns the same XP as the hunter, plus the relationship base and any held
        // bond bonus as bond.
        if (currentBeast != null && currentBeast.id != null) { addBeastXp(currentBeast.id, rewardXp);
            beastBond.put(currentBeast.id,beastBond.getOrDefault(currentBeast.id,0)+Math.max(0,relationshipBase)+heldBondBonus(currentBeast.id)); }
        addItem(itemId, quantity);
        return true;
    }

    /** Records a field event once; returns false when it was already completed. */
    public boolean completeFieldEvent(String eventId, int rewardBytes) {
        // Unlike completeRift, a successful event saves at once.
        if (eventId == null || eventId.isBlank()) return false;
        if (completedFieldEvents.contains(eventId)) return false;

        completedFieldEvents.add(eventId);
        addBytes(Math.max(0, rewardBytes));
        if (currentBeast != null && currentBeast.id != null) beastBond.put(currentBeast.id, beastBond.getOrDefault(currentBeast.id, 0) + 1 + heldBondBonus(currentBeast.id));
        bond++;
        save();
        return true;
    }
    public boolean isFieldEventCompleted(String eventId) { return eventId != null && completedFieldEvents.contains(eventId); }

    // ---- items & economy ----
    public void addHunterXp(int amount) {
        // Negative amounts are ignored, and one large gain can cross several levels: level 1 with
        // 80 XP plus 150 more reaches level 3 (costs 100, then 150) with 0 left over.
        xp += Math.max(0, amount);
        while (xp >= getXpForNextLevel(level)) {
            xp -= getXpForNextLevel(level);
            level++;
        }
    }

    /**
     * Hunter level cost: 100 at level 1, rising 50 per level.
     */
    public static int getXpForNextLevel(int level) {
        return 100 + ((Math.max(1, level) - 1) * 50);
    }

    /**
     * Both readers clamp, so stray negative or zero stored values never reach the display.
     */
    public int hunterRank() { return Math.max(1, level); }
    public int hunterXp() { return Math.max(0, xp); }

    public void addXp(int amount) { addHunterXp(amount); }
    public void levelUp(BeastsGame game) { level++; }

    /**
     * Negative amounts are ignored, so this cannot be used to take bytes away.
     */
    public void addBytes(int amount) {
        bytes += Math.max(0, amount);
    }

    /**
     * A negative price is rejected rather than adding bytes.
     */
    public boolean spendBytes(int amount) {
        if (amount < 0 || bytes < amount) return false;
        bytes -= amount;
        return true;
    }

    /**
     * Null or empty ids and counts of zero or less are ignored.
     */
    public void addItem(String itemId, int count) {
        if (itemId == null || itemId.isEmpty() || count <= 0) return;
        inventory.put(itemId, inventory.getOrDefault(itemId, 0) + count);
    }

    /**
     * A count of one removes the key entirely, so the inventory never holds zero-count entries
     * through this path.
     */
    public boolean removeItem(String itemId) {
        int have = inventory.getOrDefault(itemId, 0);
        if (have <= 0) return false;
        if (have == 1) inventory.remove(itemId); else inventory.put(itemId, have - 1);
        return true;
    }

    /**
     * Falls back to the raw id when the item or its display name is missing, and to an empty
     * string for null.
     */
    public static String itemName(String itemId) {
        Item item = itemId == null ? null : ResourceLoader.items.get(itemId);
        if (item != null && item.displayName != null) return item.displayName;
        return itemId == null ? "" : itemId;
    }

    /**
     * An empty required list always counts as cleared.
     */
    public boolean isAreaCleared(String areaId, List<String> requiredMobIds) {
        Set<String> defeated = defeatedMobsPerArea.getOrDefault(areaId, Collections.emptySet());
        return defeated.containsAll(requiredMobIds);
    }

    public void markMobDefeated(String areaId, String mobId) {
        defeatedMobsPerArea.computeIfAbsent(areaId, k -> new HashSet<>()).add(mobId);
    }

    public void recordBeastEncounter(String beastId) { recordBeastEncounter(beastId,null,null,null,null); }
    /**
     * Only the encounter count grows on every call; the observation sets ignore null or blank
     * values.
     */
    public void recordBeastEncounter(String beastId, String riftType, String daypart, String biome, String phenomenon) {
        if (beastId == null) return;
        beastFirstSeenAt.putIfAbsent(beastId, System.currentTimeMillis());
        beastEncounterCount.put(beastId, beastEncounterCount.getOrDefault(beastId, 0) + 1);
        addObservation(beastObservedRiftTypes, beastId, riftType); addObservation(beastObservedDayparts, beastId, daypart); addObservation(beastObservedBiomes, beastId, biome); addObservation(beastObservedPhenomena, beastId, phenomenon);
    }
    public void recordBeastDefeat(String beastId) { if(beastId==null)return;beastFirstSeenAt.putIfAbsent(beastId,System.currentTimeMillis());beastDefeatCount.put(beastId,beastDefeatCount.getOrDefault(beastId,0)+1); }
    /**
     * Values are upper-cased with Locale.ROOT, so "dusk" and "DUSK" count as the same observation.
     */
    private static void addObservation(Map<String,Set<String>> map,String beastId,String value){if(map==null||beastId==null||value==null||value.isBlank())return;map.computeIfAbsent(beastId,k->new HashSet<String>()).add(value.toUpperCase(Locale.ROOT));}

    // ---- collection migration ----
    private void migrateLegacyBeastIds() {
        // Does nothing when the content defines no aliases; otherwise every id-keyed collection is
        // remapped through ResourceLoader.resolveBeastId.
        if (ResourceLoader.beastAliases.isEmpty()) return;
        if (currentBeast != null) {
            Beast resolved = ResourceLoader.beasts.get(ResourceLoader.resolveBeastId(currentBeast.id));
            if (resolved != null) currentBeast = resolved;
        }
        migrateIdSet(ownedBeasts);
        migrateIdSet(favoriteBeasts);
        migrateIdList(activeTeam);
        migrateIdMap(beastFirstSeenAt);
        migrateIdMap(beastFirstBoundAt);
        migrateIdMap(beastEncounterCount);
        migrateIdMap(beastBindCount);
        migrateIdMap(beastDefeatCount);
        migrateIdMap(beastStepsTogether);
        migrateIdMap(beastObservedRiftTypes);
        migrateIdMap(beastObservedDayparts);
        migrateIdMap(beastObservedBiomes);
        migrateIdMap(beastObservedPhenomena);
        migrateIdMap(beastBond);
        migrateIdMap(beastCareHearts);
        migrateIdMap(beastFeeds);
        migrateIdMap(beastPets);
        migrateIdMap(beastPlays);
        migrateIdMap(beastRests);
        migrateIdMap(beastHunger);
        migrateIdMap(beastFun);
        migrateIdMap(beastStamina);
        migrateIdMap(beastCareToday);
        migrateIdMap(beastMoveLoadouts);
        migrateIdMap(beastLevels);
        migrateIdMap(beastXp);
        migrateIdMap(beastPersonalitySeeds);
        migrateIdMap(beastTraceCount);
        migrateIdMap(beastFullnessAt);
        migrateIdMap(beastMoodAt);
        migrateIdMap(beastEnergyAt);
        migrateIdMap(beastLastRestAt);
        migrateIdMap(beastVitalityBoosts);
        migrateIdSet(parkedBeasts);
        migrateHeldItems();
        activeExpeditionBeastId = ResourceLoader.resolveBeastId(activeExpeditionBeastId);
        pendingExpeditionTraceBeastId = ResourceLoader.resolveBeastId(pendingExpeditionTraceBeastId);
        // History entries get the resolved id and the current display name of that beast when it
        // exists.
        for (BeastHistoryEntry entry : history) {
            if (entry == null || entry.beastId == null) continue;
            entry.beastId = ResourceLoader.resolveBeastId(entry.beastId);
            Beast beast = ResourceLoader.beasts.get(entry.beastId);
            if (beast != null) entry.name = beast.displayName;
        }
    }

    private void migrateLegacyRiftSeedIds() {
        // Same idea for egg ids; ids that resolve to null are dropped from unlockedEggs.
        if (ResourceLoader.eggAliases.isEmpty()) return;
        if (selectedEgg != null) {
            Egg egg = ResourceLoader.eggs.get(ResourceLoader.resolveEggId(selectedEgg.id));
            if (egg != null) selectedEgg = egg;
        }
        if (unlockedEggs != null && !unlockedEggs.isEmpty()) {
            HashSet<String> migrated = new HashSet<>();
            for (String eggId : unlockedEggs) {
                String resolved = ResourceLoader.resolveEggId(eggId);
                if (resolved != null) migrated.add(resolved);
            }
            unlockedEggs.clear();
            unlockedEggs.addAll(migrated);
        }
    }

    // Two held items resolving to the same beast: the second one returns to the inventory.
    private void migrateHeldItems() {
        // Rebuilds the map under resolved ids; when two old ids resolve to the same beast, the
        // item met first in iteration stays held and the other goes back to the inventory.
        if (beastHeldItems == null || beastHeldItems.isEmpty()) return;
        HashMap<String, String> migrated = new HashMap<>();
        for (Map.Entry<String, String> entry : beastHeldItems.entrySet()) {
            String itemId = entry.getValue();
            if (itemId == null || itemId.isBlank()) continue;
            String beastId = ResourceLoader.resolveBeastId(entry.getKey());
            // An id that does not resolve keeps its old key, so sanitizeRoster can still return
            // the item later.
            if (beastId == null) beastId = entry.getKey();
            if (migrated.containsKey(beastId)) addItem(itemId, 1);
            else migrated.put(beastId, itemId);
        }
        beastHeldItems.clear();
        beastHeldItems.putAll(migrated);
    }

    /**
     * Keeps list order, drops ids that resolve to null, and removes duplicates created when two
     * old ids map to one new id.
     */
    private static void migrateIdList(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        ArrayList<String> migrated = new ArrayList<>();
        for (String id : ids) {
            String resolved = ResourceLoader.resolveBeastId(id);
            if (resolved != null && !migrated.contains(resolved)) migrated.add(resolved);
        }
        ids.clear();
        ids.addAll(migrated);
    }

    /**
     * When several old ids resolve to the same new id, only the first entry met in the map's
     * iteration order is kept.
     */
    private static <T> void migrateIdMap(Map<String, T> map) {
        if (map == null || map.isEmpty()) return;
        HashMap<String, T> migrated = new HashMap<>();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            String resolved = ResourceLoader.resolveBeastId(entry.getKey());
            if (resolved != null) migrated.putIfAbsent(resolved, entry.getValue());
        }
        map.clear();
        map.putAll(migrated);
    }

    /**
     * Duplicates collapse when two ids resolve to the same new id.
     */
    private static void migrateIdSet(Set<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        HashSet<String> migrated = new HashSet<>();
        for (String id : ids) migrated.add(ResourceLoader.resolveBeastId(id));
        ids.clear();
        ids.addAll(migrated);
    }

    /** Drops unknown beasts from the roster into storage and repairs the current selection. */
    public void sanitizeRoster() {
        // Order matters: ids are migrated first, parked beasts are restored, then the owned set,
        // favorites, team, held items and expedition fields are checked against the loaded
        // content.
        ensureDefaults();
        // With no beast content loaded every owned beast would look unknown and be parked, so
        // sanitizing is skipped entirely.
        if (ResourceLoader.beasts.isEmpty()) {
            if (Gdx.app != null) Gdx.app.error("ByteBeasts", "No Beast content loaded; skipping roster sanitizing to protect the save.");
            return;
        }
        migrateLegacyBeastIds();
        migrateLegacyRiftSeedIds();
        // Parked beasts whose id now resolves to a known beast return to the collection.
        Iterator<String> parked = parkedBeasts.iterator();
        while (parked.hasNext()) {
            String beastId = ResourceLoader.resolveBeastId(parked.next());
            if (beastId != null && ResourceLoader.beasts.containsKey(beastId)) {
                ownedBeasts.add(beastId);
                parked.remove();
            }
        }
        // A companion that no longer resolves is parked under its old id, so it can come back once
        // its content does.
        String previousId = currentBeast == null ? null : currentBeast.id;
        if (currentBeast != null) {
            currentBeast = ResourceLoader.beasts.get(ResourceLoader.resolveBeastId(currentBeast.id));
            if (currentBeast == null && previousId != null && !previousId.isBlank()) parkedBeasts.add(previousId);
        }
        if (selectedEgg != null) {
            Egg egg = ResourceLoader.eggs.get(ResourceLoader.resolveEggId(selectedEgg.id));
            // A stale egg is kept only when no egg content is loaded at all; otherwise an unknown
            // egg clears the selection.
            if (egg != null || !ResourceLoader.eggs.isEmpty()) selectedEgg = egg;
        }
        // Blank ids are dropped outright, while unknown ones are parked rather than deleted.
        Iterator<String> owned = ownedBeasts.iterator();
        while (owned.hasNext()) {
            String beastId = owned.next();
            if (beastId == null || beastId.isBlank()) { owned.remove(); continue; }
            if (!ResourceLoader.beasts.containsKey(beastId)) {
                parkedBeasts.add(beastId);
                owned.remove();
            }
        }
        // The current companion is always owned after sanitizing.
        if (currentBeast != null && currentBeast.id != null) ownedBeasts.add(currentBeast.id);
        favoriteBeasts.removeIf(id -> !ResourceLoader.beasts.containsKey(id));
        activeTeam.removeIf(id -> id == null || !ResourceLoader.beasts.containsKey(id));
        // Blank entries are dropped, and items held by beasts that are no longer owned go back to
        // the inventory.
        Iterator<Map.Entry<String, String>> held = beastHeldItems.entrySet().iterator();
        while (held.hasNext()) {
            Map.Entry<String, String> entry = held.next();
            if (entry.getValue() == null || entry.getValue().isBlank()) { held.remove(); continue; }
            if (!ownedBeasts.contains(entry.getKey())) {
                addItem(entry.getValue(), 1);
                held.remove();
            }
        }
        // An expedition whose beast vanished is cancelled, which also saves.
        if (activeExpeditionBeastId != null && !activeExpeditionBeastId.isBlank()
                && !ResourceLoader.beasts.containsKey(activeExpeditionBeastId)) {
            cancelExpedition();
        }
        // A lead pointing at an unknown beast, including an empty id, is cleared.
        if (!ResourceLoader.beasts.containsKey(pendingExpeditionTraceBeastId)) {
            pendingExpeditionTraceBeastId = "";
            pendingExpeditionTraceRiftType = "";
            pendingExpeditionTracePinned = false;
            pendingExpeditionTraceLatitude = 0.0;
            pendingExpeditionTraceLongitude = 0.0;
        }
        // Sorting makes the fallback companion predictable: the alphabetically first owned id.
        if (currentBeast == null && !ownedBeasts.isEmpty()) {
            List<String> remaining = new ArrayList<>(ownedBeasts);
            Collections.sort(remaining);
            currentBeast = ResourceLoader.beasts.get(remaining.get(0));
        }
        // With no companion left, onboarding starts over from stage 0.
        if (currentBeast == null) onboardingStage = 0;
    }

    /**
     * One-time kit guarded by starterPackGranted; ensureDefaults sets that flag for saves that
     * already have a companion.
     */
    public void grantStarterPack() {
        if (starterPackGranted) return;
        starterPackGranted = true;
        addItem("evolution_stone", 1);addItem("healing_berry",5);
    }

    public int getMaxHp() {
        return getMaxHp(currentBeast);
    }

    // Max HP: base stat plus 4 per level above 1, plus held-item, trait and item vitality bonuses.
    public int getMaxHp(Beast beast) {
        // Example: base 100 at level 5 gives 100 + 16; a held resonance item adds at least 3,
        // STOUT 6, and two boosts at 4 each 8, for 133. The result is never below 1.
        if (beast == null) return 100;
        return Math.max(1, beast.baseStats.getOrDefault("maxHp", beast.baseStats.getOrDefault("hp", 100))
                + Math.max(0, beastLevel(beast.id) - 1) * 4
                + heldItemVitalityBonus(beast.id) + traitVitalityBonus(beast.id) + itemVitalityBonus(beast.id));
    }

    public boolean isWounded() {
        if (currentBeast == null) return false;
        Integer hp = currentBeast.baseStats.get("hp");
        return hp != null && hp <= 10 && beastAlive;
    }

    public int evolutionProgressPercent(Beast beast) {
        // Beasts without an evolve condition count as fully ready.
        if (beast == null || beast.evolveCondition == null || beast.evolveCondition.isBlank()) return 100;
        String condition = beast.evolveCondition.toLowerCase(Locale.ROOT);
        // Level-based evolution shows 20% per level: level 3 gives 60, level 5 or more gives 100.
        if (condition.equals("level-up")) return Math.min(100, beastLevel(beast.id) * 20);
        if (condition.equals("evolution_stone")) {
            if (inventory.getOrDefault("evolution_stone", 0) > 0 || inventory.getOrDefault("resonance_shard", 0) > 0) return 100;
            String catalyst = EvolutionQuest.matchingCatalyst(beast);
            return catalyst != null && inventory.getOrDefault(catalyst, 0) > 0 ? 100 : 0;
        }
        if (condition.equals("king_stone")) {
            return inventory.getOrDefault("king_stone", 0) > 0 || inventory.getOrDefault("royal_sigil", 0) > 0 ? 100 : 0;
        }
        return 0;
    }

    // ---- persistence ----
    public boolean isDirty() { return dirty; }
    public void markDirty() { dirty = true; }
    public boolean loadFailed() { return loadFailed; }

    /**
     * synchronized so two saves cannot write the temp file at the same time.
     */
    public synchronized void save() {
        // Writing is blocked after a failed load so the unreadable save stays on disk.
        if (loadFailed) { Gdx.app.error("ByteBeasts", "Save skipped: the existing save could not be read and is kept for recovery."); return; }
        try {
            // Null collections are repaired before serializing so the file never stores them.
            ensureDefaults();
            Json json = newJson();
            String raw = json.toJson(this);
            // Write to a temp file first, verify it parses, then promote it; the previous save
            // remains as a backup instead of being truncated mid-write.
            FileHandle tmp = Gdx.files.local(SAVE_TMP);
            FileHandle dst = Gdx.files.local(SAVE_FILE);
            tmp.writeString(raw, false, "UTF-8");
            // The temp file is re-read and parsed; if it is not valid JSON the exception skips the
            // copy and move, and the live save stays untouched.
            new JsonReader().parse(tmp.readString("UTF-8"));
            // Only a non-empty live save is copied to the backup before it is replaced.
            if (dst.exists() && dst.length() > 0) dst.copyTo(Gdx.files.local(SAVE_BACKUP));
            tmp.moveTo(dst);
            // The dirty flag is cleared only after a successful move; on failure it stays set so
            // saveIfDirty tries again.
            dirty = false;
        } catch (Exception e) {
            Gdx.app.error("ByteBeasts", "Saving failed; previous save kept.", e);
        }
    }

    /** Saves only when something was marked dirty. */
    public void saveIfDirty() { if (dirty) save(); }

    public static PlayerData load() {
        // Records whether any save existed before reading, so a failed read can be told apart from
        // a first start.
        boolean hadSave = Gdx.files.local(SAVE_FILE).exists() || Gdx.files.local(SAVE_BACKUP).exists();
        PlayerData data = tryRead(SAVE_FILE);
        // The backup is read only when the live save is missing, empty or unreadable.
        if (data == null) { data = tryRead(SAVE_BACKUP); if (data != null) Gdx.app.error("ByteBeasts", "Recovered progress from backup save."); }
        if (data != null) return data;
        PlayerData fresh = new PlayerData();
        if (hadSave) {
            // The unreadable live save is copied aside under a timestamped name; any error while
            // copying is ignored so loading can still continue.
            try { FileHandle bad=Gdx.files.local(SAVE_FILE); if(bad.exists())bad.copyTo(Gdx.files.local("savegame.corrupt-"+System.currentTimeMillis()+".json")); } catch(Exception ignored){}
            fresh.loadFailed=true;
        }
        return fresh;
    }

    private static PlayerData tryRead(String fileName) {
        FileHandle file = Gdx.files.local(fileName);
        // Missing or zero-length files are treated as absent, without logging.
        if (!file.exists() || file.length() == 0) return null;
        try {
            PlayerData data = newJson().fromJson(PlayerData.class, file.readString("UTF-8"));
            if (data != null) data.ensureDefaults();
            return data;
        } catch (Exception e) {
            Gdx.app.error("ByteBeasts", "Save file " + fileName + " could not be read.", e);
            return null;
        }
    }

    private static Json newJson() {
        Json json = new Json();
        // Unknown fields in an older or newer save are skipped instead of failing the whole load.
        json.setIgnoreUnknownFields(true);
        return json;
    }

    /**
     * Replaces every null collection or string from a loaded save with an empty or default value,
     * and normalizes endpoint, lead and version fields; it is called on construction, after each
     * read, before each save and from sanitizeRoster.
     */
    public void ensureDefaults() {
        if (inventory == null) inventory = new HashMap<>();
        if (ownedBeasts == null) ownedBeasts = new HashSet<>();
        if (beastFirstSeenAt == null) beastFirstSeenAt = new HashMap<>();
        if (beastFirstBoundAt == null) beastFirstBoundAt = new HashMap<>();
        if (beastEncounterCount == null) beastEncounterCount = new HashMap<>();
        if (beastBindCount == null) beastBindCount = new HashMap<>();
        if (beastDefeatCount == null) beastDefeatCount = new HashMap<>();
        if (beastStepsTogether == null) beastStepsTogether = new HashMap<>();
        if (beastObservedRiftTypes == null) beastObservedRiftTypes = new HashMap<>();
        if (beastObservedDayparts == null) beastObservedDayparts = new HashMap<>();
        if (beastObservedBiomes == null) beastObservedBiomes = new HashMap<>();
        if (beastObservedPhenomena == null) beastObservedPhenomena = new HashMap<>();
        if (beastBond == null) beastBond = new HashMap<>();
        if (beastCareHearts == null) beastCareHearts = new HashMap<>();
        if (beastFeeds == null) beastFeeds = new HashMap<>();
        if (beastPets == null) beastPets = new HashMap<>();
        if (beastPlays == null) beastPlays = new HashMap<>();
        if (beastRests == null) beastRests = new HashMap<>();
        if (beastHunger == null) beastHunger = new HashMap<>();
        if (beastFun == null) beastFun = new HashMap<>();
        if (beastStamina == null) beastStamina = new HashMap<>();
        if (beastCareToday == null) beastCareToday = new HashMap<>();
        if (beastMoveLoadouts == null) beastMoveLoadouts = new HashMap<String, java.util.ArrayList<String>>();
        if (beastLevels == null) beastLevels = new HashMap<>();
        if (beastXp == null) beastXp = new HashMap<>();
        if (beastPersonalitySeeds == null) beastPersonalitySeeds = new HashMap<>();
        if (beastTraceCount == null) beastTraceCount = new HashMap<>();
        if (beastHeldItems == null) beastHeldItems = new HashMap<>();
        if (beastFullnessAt == null) beastFullnessAt = new HashMap<>();
        if (beastMoodAt == null) beastMoodAt = new HashMap<>();
        if (beastEnergyAt == null) beastEnergyAt = new HashMap<>();
        if (beastLastRestAt == null) beastLastRestAt = new HashMap<>();
        if (beastVitalityBoosts == null) beastVitalityBoosts = new HashMap<>();
        if (parkedBeasts == null) parkedBeasts = new HashSet<>();
        if (activeExpeditionId == null) activeExpeditionId="";
        if (activeExpeditionBeastId == null) activeExpeditionBeastId="";
        if (pendingExpeditionTraceBeastId == null) pendingExpeditionTraceBeastId="";
        if (pendingExpeditionTraceRiftType == null) pendingExpeditionTraceRiftType="";
        if (lastExpeditionSummary == null) lastExpeditionSummary="";
        if (favoriteBeasts == null) favoriteBeasts = new HashSet<>();
        if (activeTeam == null) activeTeam = new ArrayList<>();
        if (unlockedEggs == null) unlockedEggs = new HashSet<>();
        if (history == null) history = new ArrayList<>();
        if (claimedMissions == null) claimedMissions = new HashMap<>();
        if (claimedWeeklyGoals == null) claimedWeeklyGoals = new HashMap<>();
        if (clearedAreas == null) clearedAreas = new HashSet<>();
        if (defeatedMobsPerArea == null) defeatedMobsPerArea = new HashMap<>();
        if (discoveredRiftTypes == null) discoveredRiftTypes = new HashSet<>();
        if (completedRiftEncounters == null) completedRiftEncounters = new HashSet<>();
        if (completedFieldEvents == null) completedFieldEvents = new HashSet<>();
        // A missing, blank or socket-style endpoint, or the old beta endpoint, is replaced by the
        // default endpoint.
        if (multiplayerApiUrl == null || multiplayerApiUrl.isBlank() || multiplayerApiUrl.startsWith("ws://") || multiplayerApiUrl.startsWith("wss://")) multiplayerApiUrl = "https://api.bytebeasts.example/";
        // The old beta endpoint is replaced by the current service.
        else if (multiplayerApiUrl.startsWith("https://beta.bytebeasts.example/api")) multiplayerApiUrl = "https://api.bytebeasts.example/";
        // A legacy URL starting with http or https takes precedence over the current endpoint,
        // except the beta one, which maps to the default; the legacy field is then always emptied.
        if (multiplayerServerUrl != null && (multiplayerServerUrl.startsWith("http://") || multiplayerServerUrl.startsWith("https://"))) {
            // Carry the legacy server URL forward unless it is the old beta endpoint.
            multiplayerApiUrl = multiplayerServerUrl.startsWith("https://beta.bytebeasts.example/api") ? "https://api.bytebeasts.example/" : multiplayerServerUrl;
        }
        multiplayerServerUrl = "";
        if (multiplayerDisplayName == null || multiplayerDisplayName.isBlank()) multiplayerDisplayName = "Hunter";
        if (visualStyle == null || visualStyle.isBlank()) visualStyle = "2D";
        // Seeds the companion's level from the hunter level only when no beast level has ever been
        // stored.
        if (currentBeast != null && currentBeast.id!=null && !currentBeast.id.isBlank()){ if(beastLevels.isEmpty()&&!beastLevels.containsKey(currentBeast.id)){beastLevels.put(currentBeast.id,Math.max(1,level));beastXp.putIfAbsent(currentBeast.id,0);} }
        // Always set to 1, so every loaded save is treated as using the expedition and leveling
        // model.
        progressionModelVersion=1;
        if (riftLockouts == null) riftLockouts = new HashMap<>();
        if (pinnedRifts == null) pinnedRifts = new HashMap<>();
        if (worldHistorySeenAt == null) worldHistorySeenAt = new HashMap<>();
        if (revealedEncounters == null) revealedEncounters = new HashMap<>();
        if (pendingExpeditionTraceNonce == null) pendingExpeditionTraceNonce = "";
        // Leads from saves without a nonce or creation time get fresh ones, which starts their
        // expiry timer at load time.
        if(pendingExpeditionTraceBeastId!=null&&!pendingExpeditionTraceBeastId.isBlank()){
            if(pendingExpeditionTraceNonce.isBlank())pendingExpeditionTraceNonce=Long.toString(System.nanoTime()&0x00ffffffL,36);
            if(pendingExpeditionTraceCreatedAt<=0L)pendingExpeditionTraceCreatedAt=System.currentTimeMillis();
        }
        if (language == null || language.isBlank()) language = "system";
        // Saves that already have a companion are treated as having received the starter kit.
        if (!starterPackGranted && currentBeast != null) starterPackGranted = true;
    }

    // ---- world state ----
    private static boolean isPermanentWorldId(String id) { return id != null && id.startsWith("TUTORIAL"); }

    /**
     * Completed ids are forgotten by pruneWorldHistory after four days, so this can turn false
     * again for non-tutorial ids.
     */
    public boolean isRiftCompleted(String encounterId) { return encounterId != null && completedRiftEncounters.contains(encounterId); }

    /**
     * Blank ids and durations of zero or less are ignored; a new lockout replaces any earlier end
     * time.
     */
    public void lockRift(String riftId, long durationMs) {
        if (riftId == null || riftId.isBlank() || durationMs <= 0L) return;
        riftLockouts.put(riftId, System.currentTimeMillis() + durationMs);
    }

    /**
     * An ended lockout is removed as a side effect and reports 0.
     */
    public long riftLockoutRemainingMs(String riftId) {
        if (riftId == null) return 0L;
        Long until = riftLockouts.get(riftId);
        if (until == null) return 0L;
        long remaining = until - System.currentTimeMillis();
        if (remaining <= 0L) { riftLockouts.remove(riftId); return 0L; }
        return remaining;
    }

    /**
     * Pinning saves immediately; null ids or encounters are ignored.
     */
    public void pinRift(String riftId, RiftEncounter encounter) {
        if (riftId != null && encounter != null) {
            pinnedRifts.put(riftId, encounter);
            save();
        }
    }

    /**
     * An unresolvable pin is removed on read, but not saved at once.
     */
    public RiftEncounter pinnedRift(String riftId) {
        RiftEncounter encounter = riftId == null ? null : pinnedRifts.get(riftId);
        if (encounter == null) return null;
        if (!encounter.isResolvable()) { pinnedRifts.remove(riftId); return null; }
        return encounter;
    }

    /**
     * Saves immediately, including when tracking is cleared with null.
     */
    public void setTrackedRift(RiftEncounter trackedRift) {
        this.trackedRift = trackedRift;
        save();
    }

    public RiftEncounter trackedRift() {
        if (trackedRift == null) return null;
        if (!trackedRift.isResolvable()) { trackedRift = null; return null; }
        return trackedRift;
    }

    public String trackedRiftId() { return trackedRift == null ? null : trackedRift.id(); }

    /** Forgets completed world entries after four days (tutorial ids are kept) and drops expired lockouts and pins. */
    public void pruneWorldHistory() {
        // Four days in milliseconds is the history window for completed entries and reveals.
        long now = System.currentTimeMillis();
        long historyMs = 345600000L;
        // Newly completed ids get their first-seen time here, so their four-day window starts at
        // the first prune after completion.
        for (String id : completedRiftEncounters) worldHistorySeenAt.putIfAbsent("r:" + id, now);
        for (String id : completedFieldEvents) worldHistorySeenAt.putIfAbsent("e:" + id, now);
        Iterator<Map.Entry<String, Long>> iterator = worldHistorySeenAt.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            String key = entry.getKey();
            // Entries whose id is no longer in its completed set are dropped right away.
            boolean known = key.startsWith("r:") ? completedRiftEncounters.contains(key.substring(2))
                    : key.startsWith("e:") && completedFieldEvents.contains(key.substring(2));
            if (!known) { iterator.remove(); continue; }
            // Ids starting with TUTORIAL are never expired, so the tutorial stays completed.
            if (now - entry.getValue() > historyMs && !isPermanentWorldId(key.substring(2))) {
                if (key.startsWith("r:")) completedRiftEncounters.remove(key.substring(2));
                else completedFieldEvents.remove(key.substring(2));
                iterator.remove();
            }
        }
        // Null timestamps are dropped along with old reveals.
        revealedEncounters.values().removeIf(seenAt -> seenAt == null || now - seenAt > historyMs);
        riftLockouts.values().removeIf(until -> until == null || until <= now);
        // Pins that never expire (Long.MAX_VALUE) are kept; others get 10 minutes of grace after
        // their expiry time.
        pinnedRifts.values().removeIf(rift -> rift == null
                || rift.expiresAt != Long.MAX_VALUE && rift.expiresAt + 600000L < now);
    }

    // ---- stamina regeneration ----
    public long restCooldownRemainingMs(String beastId) {
        // Example: a rest 30 minutes ago leaves 90 minutes; no rest on record, or a clock that
        // went backwards, gives 0 or the full two hours.
        if(beastId==null)return 0L;Long last=beastLastRestAt.get(beastId);
        return last==null?0L:Math.max(0L,REST_COOLDOWN_MS-Math.max(0L,GameClock.now()-last));
    }
    public static String formatDuration(long ms) {
        // Rounds up to whole minutes, at least 1: 30 seconds shows as 1 minute, and 61 minutes
        // plus 1 ms shows as 1 hour 2 minutes.
        long minutes=Math.max(1L,(ms+59_999L)/60_000L);long hours=minutes/60L,mins=minutes%60L;
        if(hours<=0L)return Strings.format("meta.time.minutes",mins);
        return mins==0L?Strings.format("meta.time.hours",hours):Strings.format("meta.time.hours_minutes",hours,mins);
    }

    // ---- shop ----
    public boolean buyItem(String id, int price) {
        // The item and price are checked before spendBytes, so bytes are only taken when the item
        // can be added.
        if (id==null || !ResourceLoader.items.containsKey(id) || price<0 || !spendBytes(price)) return false;
        addItem(id,1); markDirty(); return true;
    }
    /**
     * Items without a positive sell value cannot be sold; returns the bytes earned, or 0.
     */
    public int sellItem(String id) {
        Item item = id == null ? null : ResourceLoader.items.get(id);
        if (item == null || item.sellValue <= 0) return 0;
        if (!removeItem(id)) return 0;
        addBytes(item.sellValue);
        markDirty();
        return item.sellValue;
    }

    // ---- eggs ----
    public boolean isSeedUnlocked(Egg egg) { return egg != null && (egg.isUnlocked(this) || unlockedEggs.contains(egg.id)); }
    /**
     * Hatchable only when the egg is unlocked and its first known beast is not owned yet.
     */
    public boolean seedHatchable(Egg egg) {
        Beast beast = seedBeast(egg);
        return beast != null && isSeedUnlocked(egg) && !ownedBeasts.contains(beast.id);
    }
    /** Binds still missing for a seed whose requirement reads "binds N". */
    public int bindsNeededForSeed(Egg egg) {
        // Example: "binds 12" with 5 beasts bound gives 7. All non-digits are stripped, so an
        // entry with no digits throws and gives 0.
        if (egg == null || isSeedUnlocked(egg) || egg.unlockRequirements == null) return 0;
        if (!egg.unlockRequirements.startsWith("binds ")) return 0;
        try {
            return Math.max(0, Integer.parseInt(egg.unlockRequirements.replaceAll("\\D+", "")) - beastsBound);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- personality ----
    public int personalitySeed(String beastId) {
        // Computed once and stored, so the seed stays stable even if the timestamps it came from
        // change later.
        if (beastId == null || beastId.isBlank()) return 0;
        Integer stored = beastPersonalitySeeds.get(beastId);
        if (stored != null) return stored;
        // The first bound time is preferred, then the first seen time, then a fixed constant when
        // neither exists.
        long anchor = beastFirstBoundAt.getOrDefault(beastId, beastFirstSeenAt.getOrDefault(beastId, 0L));
        if (anchor == 0L) anchor = 1592639215L;
        int mixed = beastId.hashCode() * 31 + (int) (anchor ^ anchor >>> 32);
        // xorshift scramble
        mixed ^= mixed << 13;
        mixed ^= mixed >>> 17;
        mixed ^= mixed << 5;
        // Integer.MIN_VALUE is replaced by a fixed value.
        if (mixed == Integer.MIN_VALUE) mixed = 73087633;
        beastPersonalitySeeds.put(beastId, mixed);
        return mixed;
    }

    public void rerollPersonality(String beastId) {
        if (beastId == null || beastId.isBlank()) return;
        // Steps the stored seed with a linear congruential update, which changes temperament,
        // traits, favorite care action, daypart and rift type together.
        beastPersonalitySeeds.put(beastId, personalitySeed(beastId) * 1664525 + 1013904223);
    }

    /**
     * The second pick comes from one fewer entry and is shifted past the first, so the two traits
     * always differ: first 3 and raw second 3 give traits 3 and 4, while a raw second of 2 stays
     * 2.
     */
    public List<String> beastTraits(String beastId) { List<String> out = new ArrayList<>();
        int first = personalityIndex(beastId, 21809, BEAST_TRAITS.length);
        int second = personalityIndex(beastId, 11127, BEAST_TRAITS.length - 1);
        if (second >= first) second++;
        out.add(BEAST_TRAITS[first]); out.add(BEAST_TRAITS[second]);
        return out;
    }
    /**
     * Compares names case-insensitively.
     */
    public boolean hasBeastTrait(String beastId, String trait) { if (trait == null) return false; for (String owned : beastTraits(beastId)) if (trait.equalsIgnoreCase(owned)) return true; return false; }
    public String companionTemperament(String beastId){return TEMPERAMENTS[personalityIndex(beastId,19761,TEMPERAMENTS.length)];}
    /**
     * XORs the seed with a per-use salt, folds the high 16 bits into the low ones, and uses
     * floorMod so negative seeds still give an index in 0..size-1; a size of 0 or less gives 0.
     */
    private int personalityIndex(String beastId,int salt,int size){if(size<=0)return 0;int mixed=personalitySeed(beastId)^salt;mixed^=mixed>>>16;return Math.floorMod(mixed,size);}
    /**
     * DRIVEN points to training XP, CURIOUS and LOYAL to walking XP, every other temperament to
     * resonance.
     */
    public String personalityGameplayHint(String beastId) {
        String temperament = companionTemperament(beastId);
        if ("DRIVEN".equals(temperament)) return Strings.get("meta.effect.training_xp");
        if ("CURIOUS".equals(temperament) || "LOYAL".equals(temperament)) return Strings.get("meta.effect.walk_xp");
        return Strings.get("meta.effect.resonance");
    }
    /**
     * Falls back to the unknown-temperament quirk, and to an empty string when that key is missing
     * too.
     */
    public String personalityQuirk(String beastId) {
        String temperament = companionTemperament(beastId);
        String quirk = null;
        if (temperament != null && !temperament.isBlank()) quirk = Strings.get(KeyBuilder.prefixedKey("temperament.", temperament) + ".quirk", null);
        return quirk != null ? quirk : Strings.get("temperament.unknown.quirk", "");
    }
    /**
     * CURIOUS and LOYAL earn 5 XP per 500-step milestone, others 4; RESTLESS adds 1.
     */
    public int walkingXpPerMilestone(String beastId) {
        String temperament = companionTemperament(beastId);
        int xpPerMilestone = "CURIOUS".equals(temperament) || "LOYAL".equals(temperament) ? 5 : 4;
        return hasBeastTrait(beastId, "RESTLESS") ? xpPerMilestone + 1 : xpPerMilestone;
    }
    /** Returns whether the marker was newly revealed; a null or blank id counts as new. */
    public boolean markEncounterRevealed(String markerId){if(markerId==null||markerId.isBlank())return true;if(revealedEncounters.containsKey(markerId))return false;revealedEncounters.put(markerId,System.currentTimeMillis());return true;}
    /**
     * Both use their own salts, so daypart and rift preference vary independently of temperament.
     */
    public String preferredDaypart(String beastId){return PERSONALITY_DAYPARTS[personalityIndex(beastId,25561,PERSONALITY_DAYPARTS.length)];}
    public String favoriteRiftType(String beastId){return PERSONALITY_RIFTS[personalityIndex(beastId,6643,PERSONALITY_RIFTS.length)];}

    // ---- bond & care profile ----
    public String bondTier(String beastId) {
        // Thresholds: 0–7 WARY, 8–17 FRIENDLY, 18–29 CLOSE, 30 and more RESONANT.
        int value = beastBond.getOrDefault(beastId, 0);
        if (value >= 30) return "RESONANT";
        if (value >= 18) return "CLOSE";
        if (value >= 8) return "FRIENDLY";
        return "WARY";
    }
    public String bondTierName(String beastId) { return Strings.get("meta.bond." + bondTier(beastId).toLowerCase(Locale.ROOT)); }

    /**
     * Ties are settled in the order play, feed, rest, pet: 3 feeds and 3 plays give DRIVEN.
     */
    public String careProfile(String beastId) {
        int feeds = beastFeeds.getOrDefault(beastId, 0);
        int pets = beastPets.getOrDefault(beastId, 0);
        int plays = beastPlays.getOrDefault(beastId, 0);
        int rests = beastRests.getOrDefault(beastId, 0);
        int max = Math.max(Math.max(feeds, pets), Math.max(plays, rests));
        if (max == 0) return "UNFORMED";
        if (plays == max) return "DRIVEN";
        if (feeds == max) return "NURTURED";
        if (rests == max) return "CALM";
        return "TRUSTING";
    }

    /** Share of care actions matching a care style, with one smoothing count per action. */
    public int careTendencyPercent(String beastId, String careStyle) {
        // One smoothing count per action keeps an unused beast at 25% for each style. Example: 2
        // pets, 1 feed, 0 plays and 1 rest give NURTURED (1 + 1) × 100 / (4 + 4) = 25, and pets 3
        // / 8 = 37.5, which rounds to 38. Unknown styles count pets.
        if (beastId == null) return 25;
        int pets = beastPets.getOrDefault(beastId, 0);
        int feeds = beastFeeds.getOrDefault(beastId, 0);
        int plays = beastPlays.getOrDefault(beastId, 0);
        int rests = beastRests.getOrDefault(beastId, 0);
        int total = pets + feeds + plays + rests;
        String style = careStyle == null ? "" : careStyle.toUpperCase(Locale.ROOT);
        int count;
        switch (style) {
            case "NURTURED": count = feeds; break;
            case "DRIVEN": count = plays; break;
            case "CALM": count = rests; break;
            default: count = pets; break;
        }
        return Math.round((count + 1) * 100.0F / (total + 4));
    }

    // ---- team ----
    public float teamExpeditionMultiplier(String riftType) {
        // Teams of fewer than two beasts get no bonus; team ids missing from the content are
        // skipped.
        if (activeTeam == null || activeTeam.size() < 2) return 1.0F;
        HashMap<String, Integer> typeCounts = new HashMap<>();
        int matching = 0;
        for (String beastId : activeTeam) {
            Beast beast = ResourceLoader.beasts.get(beastId);
            if (beast == null) continue;
            if (beast.type != null) {
                String type = beast.type.toUpperCase(Locale.ROOT);
                typeCounts.put(type, typeCounts.getOrDefault(type, 0) + 1);
            }
            if (riftType != null && beast.riftAffinity != null) {
                for (String affinity : beast.riftAffinity) {
                    if (affinity != null && riftType.equalsIgnoreCase(affinity)) { matching++; break; }
                }
            }
        }
        // Two or more beasts whose affinity names this rift type give 5%, which takes priority
        // over the 3% for two beasts of the same type. An "ANY" affinity does not count as a match
        // here.
        if (matching >= 2) return 1.05F;
        for (Integer count : typeCounts.values()) if (count != null && count >= 2) return 1.03F;
        return 1.0F;
    }

    /**
     * Field links are checked in PERSONALITY_RIFTS order before type links, and "ANY" affinities
     * are ignored.
     */
    public String teamSynergySummary() {
        if (activeTeam == null || activeTeam.size() < 2) return Strings.get("meta.team.none");
        HashMap<String, Integer> fieldCounts = new HashMap<>();
        HashMap<String, Integer> typeCounts = new HashMap<>();
        for (String beastId : activeTeam) {
            Beast beast = ResourceLoader.beasts.get(beastId);
            if (beast == null) continue;
            if (beast.type != null) {
                String type = beast.type.toUpperCase(Locale.ROOT);
                typeCounts.put(type, typeCounts.getOrDefault(type, 0) + 1);
            }
            if (beast.riftAffinity != null) {
                for (String affinity : beast.riftAffinity) {
                    if (affinity != null && !"ANY".equalsIgnoreCase(affinity)) {
                        String field = affinity.toUpperCase(Locale.ROOT);
                        fieldCounts.put(field, fieldCounts.getOrDefault(field, 0) + 1);
                    }
                }
            }
        }
        // The first qualifying field in AQUA, EMBER, FLORA, MYSTIC, STATIC order is reported.
        for (String field : PERSONALITY_RIFTS) {
            if (fieldCounts.getOrDefault(field, 0) >= 2) return Strings.format("meta.team.field", KeyBuilder.label("field.", field));
        }
        for (Map.Entry<String, Integer> entry : typeCounts.entrySet()) {
            if (entry.getValue() >= 2) return Strings.format("meta.team.link", KeyBuilder.label("type.", entry.getKey()));
        }
        return Strings.get("meta.team.mixed");
    }

    // ---- steps ----
    public void syncSteps(int sensorSteps) {
        // The sensor value is today's running total, so only the increase over stepsToday is
        // counted; a lower or equal reading, such as after a sensor reset, is ignored.
        rollOverPeriods();
        int today = Math.max(0, sensorSteps);
        int previousToday = stepsToday;
        // Returning here also skips markDirty, so an unchanged reading causes no save.
        if (today <= previousToday) return;
        int delta = today - previousToday;
        int previousMilestones = previousToday / 500;
        int previousTotal = totalSteps;
        stepsToday = today;
        totalSteps = previousTotal + delta;
        weeklySteps += delta;
        markDirty();
        // 5 hunter XP per 1000 total steps.
        int thousands = totalSteps / 1000 - previousTotal / 1000;
        // Example: going from 9800 to 10550 total steps crosses one thousand, giving 5 hunter XP.
        if (thousands > 0) addHunterXp(thousands * 5);
        if (currentBeast != null && currentBeast.id != null) {
            int before = beastStepsTogether.getOrDefault(currentBeast.id, 0);
            int after = delta + before;
            beastStepsTogether.put(currentBeast.id, after);
            // Milestones come from the companion's shared step total: going from 450 to 1200
            // crosses 500 and 1000, so 2 milestones, each adding 1 bond plus a single held bonus
            // and the walking XP.
            int milestones = after / 500 - before / 500;
            if (milestones > 0) {
                int gain = heldBondBonus(currentBeast.id) + milestones;
                beastBond.put(currentBeast.id, beastBond.getOrDefault(currentBeast.id, 0) + gain);
                addBeastXp(currentBeast.id, walkingXpPerMilestone(currentBeast.id) * milestones);
            }
        }
        // Hunter-level bond counts 500-step milestones of today's steps: 450 to 1200 today adds 2.
        bond += Math.max(0, stepsToday / 500 - previousMilestones);
    }

    // ---- training ----
    public int trainingsLeftToday(){ensureTrainingDay();return Math.max(0,DAILY_TRAINING_LIMIT-dailyTrainings);}
    /**
     * Checks run in order: companion, daily limit, then energy after drift is settled; a failed
     * check changes nothing.
     */
    public TrainingResult trainCompanion() {
        TrainingResult result=new TrainingResult();
        if(currentBeast==null||currentBeast.id==null){result.failure="none";return result;}
        String id=currentBeast.id;if(trainingsLeftToday()<=0){result.failure="limit";return result;}
        // Drift is committed first so the energy check and the deduction use up-to-date stamina.
        commitCareDrift(id);int energy=companionStamina(id);if(energy<TRAINING_ENERGY_COST){result.failure="energy";return result;}
        // Base XP grows with bond, by 1 per 5 bond up to 18 extra: bond 40 gives 12 + 8 = 20 base
        // XP, plus any DRIVEN or QUICK LEARNER bonus.
        int baseXp=12+Math.min(18,companionBond(id)/5);result.bonusXp=trainingXpBonus(id,baseXp);result.xp=baseXp+result.bonusXp;
        energy=energy-TRAINING_ENERGY_COST;
        // The bond gain is measured around recordTraining, so it includes any held bond bonus.
        beastStamina.put(id,energy);stamina=energy;result.levelsGained=addBeastXp(id,result.xp);int beforeBond=companionBond(id);recordTraining();result.bond=companionBond(id)-beforeBond;save();
        return result;
    }

    /**
     * Counts one training toward the daily limit and adds 1 bond plus any held bonus to both the
     * companion and the hunter.
     */
    public void recordTraining() {
        ensureTrainingDay();
        dailyTrainings++;
        if (currentBeast != null && currentBeast.id != null) {
            int gain = heldBondBonus(currentBeast.id) + 1;
            beastBond.put(currentBeast.id, beastBond.getOrDefault(currentBeast.id, 0) + gain);
            bond += gain;
        }
    }

    /** Food items currently in the inventory, least filling first. */
    public java.util.List<Item> foodInPack(){java.util.ArrayList<Item>out=new java.util.ArrayList<Item>();for(java.util.Map.Entry<String,Integer>entry:inventory.entrySet()){Item item=ResourceLoader.items.get(entry.getKey());if(item!=null&&item.isFood()&&entry.getValue()!=null&&entry.getValue()>0)out.add(item);}java.util.Collections.sort(out,Comparator.comparingInt((Item item)->item.fullness).thenComparing(item->item.id));return out;}
    /**
     * Sums counts across all food items in the pack.
     */
    public int foodCount(){int total=0;for(Item f:foodInPack())total+=inventory.getOrDefault(f.id,0);return total;}

    /**
     * Example: 3 boosts with an hp_plus item worth 4 give 12; a missing hp_plus item, or one with
     * no vitality, counts 4 per use.
     */
    public int itemVitalityBonus(String beastId) {
        if (beastId == null) return 0;
        int used = Math.min(VITALITY_MAX_USES, beastVitalityBoosts.getOrDefault(beastId, 0));
        if (used <= 0) return 0;
        Item vitality = ResourceLoader.items.get("hp_plus");
        int amount = vitality == null || vitality.vitality <= 0 ? 4 : vitality.vitality;
        return used * amount;
    }
    public int vitalityUses(String beastId) { return beastId==null?0:beastVitalityBoosts.getOrDefault(beastId,0); }
    /**
     * Food is handed to care as FEED; stat boosts and tonics are handled here; any other item
     * returns "not_usable" without being consumed.
     */
    public CareResult useConsumable(String itemId, Beast beast) {
        Item item = itemId == null ? null : ResourceLoader.items.get(itemId);
        CareResult result = new CareResult();
        result.itemId = itemId;
        if (beast == null || beast.id == null) {
            result.code = "no_beast";
            return result;
        }
        result.beastName = beast.displayName != null ? beast.displayName : "";
        if (item == null || inventory.getOrDefault(itemId, 0) <= 0) {
            result.code = "no_item";
            return result;
        }
        // Feeding counts the food as a used item through care's useItem call.
        if (item.isFood()) return care(beast, CareAction.FEED, itemId);

        String id = beast.id;
        // Stat boosts stop at VITALITY_MAX_USES per beast; the item is consumed only when the cap
        // is not reached.
        if (item.isStatBoost()) {
            int current = beastVitalityBoosts.getOrDefault(id, 0);
            if (current >= VITALITY_MAX_USES) {
                result.code = "max_vitality";
                return result;
            }
            if (!useItem(itemId)) {
                result.code = "no_item";
                return result;
            }
            beastVitalityBoosts.put(id, current + 1);
            result.vitalityDelta = item.vitality;
            result.success = true;
            markDirty();
            return result;
        }
        // Tonics restore energy and, if the item has mood, mood as well; drift is settled before
        // and after the change.
        if (item.isTonic()) {
            commitCareDrift(id);
            int energy = companionStamina(id);
            int mood = companionFun(id);
            // A tonic is refused only when energy is full and it cannot raise mood, so mood-only
            // gains still go through.
            if (energy >= 100 && (item.mood <= 0 || mood >= 100)) {
                result.code = "rested";
                return result;
            }
            if (!useItem(itemId)) {
                result.code = "no_item";
                return result;
            }
            int afterEnergy = Math.min(100, energy + item.energy);
            int afterMood = Math.min(100, mood + Math.max(0, item.mood));
            beastStamina.put(id, afterEnergy);
            beastFun.put(id, afterMood);
            // The second commit restarts the energy anchor when the tonic filled energy to 100.
            commitCareDrift(id);
            result.energyDelta = afterEnergy - energy;
            result.moodDelta = afterMood - mood;
            result.success = true;
            syncLegacyCompanionVitals(id);
            markDirty();
            return result;
        }
        result.code = "not_usable";
        return result;
    }

    /**
     * Every consumed item counts toward the daily item mission.
     */
    public boolean useItem(String itemId) {
        if (!removeItem(itemId)) return false;
        dailyItemsUsed++;
        return true;
    }

    /**
     * Care runs in a fixed order: settle drift, read needs, apply the action or return a blocked
     * code, store needs, settle drift again, then award at most one care heart and bond.
     */
    public CareResult care(Beast beast, CareAction action, String itemId) {
        CareResult result=new CareResult(); result.action=action;
        if(beast==null||beast.id==null||action==null){result.code="no_beast";return result;}
        ensureCareDay(); String id=beast.id; result.beastName=beast.displayName!=null?beast.displayName:"";
        // The values read here are the baseline for the deltas reported to the player.
        commitCareDrift(id); int hunger=companionHunger(id), fun=companionFun(id), stamina=companionStamina(id);
        int hungerBefore=hunger, funBefore=fun, staminaBefore=stamina;
        // Favorite and avoided are computed before the action, so the result can report them even
        // when the action is blocked.
        CareAction favorite=favoriteCareAction(id),avoided=avoidedCareAction(id);result.favorite=action==favorite;result.avoided=action==avoided;
        // FEED falls back to the least filling food in the pack when the requested item is
        // missing, not food or not in stock. The full check comes after the food check, so an
        // empty pack reports no food first. Example: fullness 60 and a berry worth 20 give 80,
        // plus 3 more if feeding is the favorite.
        switch(action){case FEED:Item item=itemId==null?null:ResourceLoader.items.get(itemId);if(item==null||!item.isFood()||inventory.getOrDefault(item.id,0)<=0){List<Item>packFood=foodInPack();item=packFood.isEmpty()?null:packFood.get(0);}if(item==null){result.code="no_food";return result;}if(hunger>=100){result.code="full";return result;}if(!useItem(item.id)){result.code="no_food";return result;}result.itemId=item.id;beastFeeds.put(id,beastFeeds.getOrDefault(id,0)+1);hunger=Math.min(100,hunger+item.fullness);fun=Math.min(100,fun+Math.max(0,item.mood));if(result.favorite)hunger=Math.min(100,hunger+3);break;
            // PLAY needs at least 8 energy; it costs 8 energy and 4 fullness and adds 24 mood, 27
            // if favorite.
            case PLAY:if(stamina<PLAY_ENERGY_COST){result.code="tired";return result;}beastPlays.put(id,beastPlays.getOrDefault(id,0)+1);stamina=Math.max(0,stamina-PLAY_ENERGY_COST);fun=Math.min(100,fun+24+(result.favorite?3:0));hunger=Math.max(0,hunger-4);break;
            // REST is blocked during the two-hour cooldown or at full energy; otherwise it adds 32
            // energy (36 if favorite), costs 3 fullness and starts a new cooldown.
            case REST:long cooldown=restCooldownRemainingMs(id);if(cooldown>0L){result.code="rest_cooldown";result.cooldownMs=cooldown;return result;}if(stamina>=100){result.code="rested";return result;}beastRests.put(id,beastRests.getOrDefault(id,0)+1);beastLastRestAt.put(id,GameClock.now());stamina=Math.min(100,stamina+32+(result.favorite?4:0));hunger=Math.max(0,hunger-3);break;
            // Any action not handled above behaves as PET: +10 mood, 12 if favorite, with no need
            // cost.
            default:beastPets.put(id,beastPets.getOrDefault(id,0)+1);fun=Math.min(100,fun+10+(result.favorite?2:0));break;}
        result.success=true;
        // Needs are stored before the second commit so that reset anchors match the new values.
        beastHunger.put(id,hunger);beastFun.put(id,fun);beastStamina.put(id,stamina);commitCareDrift(id);result.fullnessDelta=hunger-hungerBefore;result.moodDelta=fun-funBefore;result.energyDelta=stamina-staminaBefore;
        // Each beast gets at most DAILY_CARE_HEARTS hearts per day. A favorite action whose
        // running count is a multiple of 3 after this action is a resonance and earns 2 bond
        // instead of 1, e.g. the third favorite PLAY. Petting while coach mark 4 shows moves
        // onboarding to stage 5.
        int hearts=beastCareToday.getOrDefault(id,0);if(hearts<DAILY_CARE_HEARTS){beastCareToday.put(id,hearts+1);beastCareHearts.put(id,beastCareHearts.getOrDefault(id,0)+1);boolean resonance=result.favorite&&careActionCount(id,action)%3==0;result.resonance=resonance;int award=(resonance?2:1)+heldBondBonus(id);beastBond.put(id,beastBond.getOrDefault(id,0)+award);bond+=award;result.bondGain=award;}else{result.heartsCapped=true;}if(action==CareAction.PET&&activeCoachMark()==4)onboardingStage=5;syncLegacyCompanionVitals(id);markDirty();return result;
    }
    /**
     * Declaration order matters: favoriteCareAction and avoidedCareAction pick by ordinal, so
     * reordering changes every beast's preferences.
     */
    public enum CareAction{PET,FEED,PLAY,REST}
    /**
     * Rolls the care day over first, so a count from yesterday reads as 0.
     */
    public int careToday(String id){ensureCareDay();return id==null?0:beastCareToday.getOrDefault(id,0);}
    public int careActionCount(String id,CareAction action){if(id==null||action==null)return 0;switch(action){case FEED:return beastFeeds.getOrDefault(id,0);case PLAY:return beastPlays.getOrDefault(id,0);case REST:return beastRests.getOrDefault(id,0);default:return beastPets.getOrDefault(id,0);}}
    public int careHeartsRemainingToday(String id){return Math.max(0,DAILY_CARE_HEARTS-careToday(id));}
    /**
     * A newer GameClock day clears every beast's daily care count at once.
     */
    private void ensureCareDay(){long day=GameClock.dayKey();if(GameClock.isNewer(day,careDayKey)){careDayKey=day;beastCareToday.clear();markDirty();}}
    /**
     * Any change of day key, in either direction, resets the count.
     */
    public void ensureTrainingDay(){long day=todayKey();if(trainingDayKey!=day){trainingDayKey=day;dailyTrainings=0;}}

    /**
     * Collects every other beast whose affinity is ANY or the route type.
     */
    private Beast expeditionTraceCandidate(String riftType,String beastId,java.util.Random rng){
        java.util.ArrayList<Beast>pool=new java.util.ArrayList<Beast>();
        for(Beast beast:ResourceLoader.beasts.values()){if(beast==null||beast.id==null||beast.id.equals(beastId))continue;if(beast.riftAffinity!=null)for(String affinity:beast.riftAffinity)if(affinity!=null&&("ANY".equalsIgnoreCase(affinity)||riftType.equalsIgnoreCase(affinity))){pool.add(beast);break;}}
        // With no matching beast the whole roster is used, and the expedition beast is removed
        // again afterwards.
        if(pool.isEmpty())pool.addAll(ResourceLoader.beasts.values());
        pool.removeIf(b->b==null||b.id==null||b.id.equals(beastId));
        // Sorting by id keeps the seeded pick independent of map iteration order.
        java.util.Collections.sort(pool,Comparator.comparing((Beast b)->b.id));
        return pool.isEmpty()?null:pool.get(rng.nextInt(pool.size()));
    }

    /** Id of the current companion after id migration, or "" without one. */
    public String normalizedCompanionId() {
        return currentBeast == null || currentBeast.id == null ? "" : ResourceLoader.resolveBeastId(currentBeast.id);
    }

    /**
     * Collection filter: null or "ALL" matches every beast, any other value must name the beast's
     * type (UNKNOWN when it has none) or its base stage.
     */
    public static boolean matchesFilter(String filter, Beast beast) {
        if (beast == null) return false;
        if (filter == null || "ALL".equalsIgnoreCase(filter)) return true;
        return filter.equalsIgnoreCase(beast.type == null ? "UNKNOWN" : beast.type) || filter.equalsIgnoreCase(beast.baseStage);
    }

    // ---- bodies of the lambdas above, as called by PlayerDataFunction, StringPredicate,
    // ExpiredWorldEntryPredicate and FoodFullnessFunction ----
    static Object mapBeastId(String beastId) { return new HashSet<String>(); } // addObservation
    static Object mapAreaId(String areaId) { return new HashSet<String>(); } // defeatedMobsPerArea
    static Object mapBeast(Beast beast) { return beast.id; } // expeditionTraceCandidate
    static Object mapItem(Item item) { return item.id; } // expedition loot order
    static Object mapTraceBeastId(String beastId) { return new HashSet<String>(); } // beastObservedRiftTypes
    static Object mapFoodItem(Item item) { return item.id; } // foodInPack tie-break
    static int foodFullness(Item item) { return item.fullness; } // foodInPack order
    static boolean isUnknownBeastId(String id) { return !ResourceLoader.beasts.containsKey(id); } // favoriteBeasts
    static boolean isMissingOrUnknownBeastId(String id) { return id == null || !ResourceLoader.beasts.containsKey(id); } // activeTeam
    // pruneWorldHistory: value is "now"; entries older than 4 days, ended lockouts, pins 10 minutes past expiry.
    static boolean isStaleReveal(long now, Long seenAt) { return seenAt == null || now - seenAt > 345600000L; }
    static boolean isLockoutOver(long now, Long until) { return until == null || until <= now; }
    static boolean isPinExpired(long now, RiftEncounter rift) {
        return rift == null || rift.expiresAt != Long.MAX_VALUE && rift.expiresAt + 600000L < now;
    }

}
