/*
 * Runs turn-based battles between a companion beast and a wild beast, keeping both sides' HP,
 * stamina, status, phase and bind progress in mutable fields for the life of one engine. The
 * constructors clamp their inputs, seed the random source, and build both move lists. configure()
 * then derives every combat stat and plans the first enemy move. Each public action (useMove,
 * focus, bind) checks the outcome first, then drives playerStrike, wildAction and damageWild in a
 * set order, and closes with endRound, which regenerates stamina, clears guards, advances the
 * round and plans the next enemy move. Query methods such as bindChance, damageRange and
 * enemyIntentThreat preview values without playing a turn.
 */
package at.solmerel.bytebeasts.battle;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.world.RiftDefinition;
import at.solmerel.bytebeasts.world.RiftEncounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import text.KeyBuilder;
import text.Strings;

/**
 * Turn resolver for Rift battles: moves, focus and bind attempts of a companion
 * against a wild beast.
 */
public final class BattleEngine {

    /**
     * ESCAPED is set only in bind(), after MAX_FAILED_BINDS failed attempts; WON comes from a
     * successful bind or from wild HP reaching zero in the final phase; LOST comes from companion
     * HP reaching zero.
     */
    public enum Outcome { ACTIVE, WON, LOST, ESCAPED }

    /**
     * Added in endRound only while the battle is still active, capped at staminaMax.
     */
    public static final int SP_REGEN_PER_ROUND = 3;
    /**
     * Base stamina gained by focus() when the companion's passive does not start with "Kernel
     * Heart"; that passive uses 30 instead, and the class bonus is added on top either way.
     */
    public static final int FOCUS_SP = 22;
    public static final int MAX_FAILED_BINDS = 3;

    /**
     * Worked bindChance example at integrity 0.40: 0.22 + 0.60 * 0.44 = 0.484; two focus stacks
     * add 0.16 and one momentum adds 0.025, giving 0.669 before the status, stability, rarity and
     * passive modifiers; the total is then clamped to [0.05, BIND_MAX].
     */
    public static final float BIND_THRESHOLD = 0.45f;
    public static final float BIND_BASE = 0.22f;
    public static final float BIND_MISSING_INTEGRITY = 0.44f;
    public static final float BIND_PER_FOCUS = 0.08f;
    public static final float BIND_PER_MOMENTUM = 0.025f;
    /**
     * Upper clamp for the caller's timing bonus in bind(); a value of 0.2 becomes 0.12 and a
     * negative value becomes 0.
     */
    public static final float BIND_TIMING_MAX = 0.12f;
    /**
     * Share of wildMaxHp the wild beast regains after a failed bind, at least 1 point; with a
     * maximum of 80 that is round(6.4) = 6.
     */
    public static final float BIND_FAIL_REGAIN = 0.08f;
    public static final float BIND_MAX = 0.95f;
    /**
     * While a major rift is not yet in its last phase, a hit that leaves wildHp at or below
     * round(wildMaxHp * 0.18) advances the phase and resets HP to MAJOR_PHASE_RESET of the
     * maximum; with a maximum of 100, that means 18 or less, reset to 45.
     */
    public static final float MAJOR_PHASE_BREAK_THRESHOLD = 0.18f;
    public static final float MAJOR_PHASE_RESET = 0.45f;

    /**
     * Used as per-level growth for companion defense and speed (and times four for attack), and
     * also as per-rank growth for wild defense and speed.
     */
    static final float COMPANION_DEF_PER_LEVEL = 0.5f;
    /**
     * Applied after the random spread, so a crit turns a 20-damage hit into round(27.0) = 27.
     */
    static final float CRIT_MULTIPLIER = 1.35f;
    static final float MAJOR_DMG = 0.65f;
    /**
     * Multiplies wild HP in major rifts; at 1.0 it leaves HP unchanged. VOLATILE_HP applies
     * instead only to non-major rifts whose stability is VOLATILE.
     */
    static final float MAJOR_HP = 1.0f;
    /**
     * Passed together with companion attack and move power into the first applyScaledProgress call
     * of basePlayerDamage; WILD_ATK_WEIGHT plays the same role for the wild side.
     */
    static final float PLAYER_ATK_WEIGHT = 0.4f;
    static final float PLAYER_DAMAGE_SCALE = 0.62f;
    static final float PLAYER_GUARD = 0.5f;
    /**
     * Passed with (companionLevel - 1) into the final applyScaledProgress step of
     * basePlayerDamage, so a level-1 companion contributes a zero first argument.
     */
    static final float PLAYER_LEVEL_GROWTH = 0.03f;
    static final float VOLATILE_HP = 1.2f;
    static final float WILD_ATK_WEIGHT = 0.3f;
    static final float WILD_DAMAGE_SCALE = 0.62f;
    static final float WILD_GUARD = 0.6f;
    /**
     * Wild HP before rift scaling is base hp * sync + (rank - 1) * 5 + 10; base 55 at sync 1.0 and
     * rank 3 gives 55 + 10 + 10 = 75.
     */
    static final float WILD_HP_FLAT = 10.0f;
    static final float WILD_HP_PER_RANK = 5.0f;
    static final float WILD_LEVEL_GROWTH = 0.04f;

    /**
     * Record of one action, filled by the action methods and turned into text by summary().
     * Defaults are false, zero or empty strings, so summary tests isEmpty() and never needs null
     * checks.
     */
    public static final class TurnResult {
        /**
         * True when the action was refused; in that case no stamina was spent and neither side
         * acted.
         */
        public boolean rejected;
        public String message = "";
        public Outcome outcome = Outcome.ACTIVE;
        /**
         * Null on focus and bind turns, which summary uses to leave out the hit line.
         */
        public MoveDefinition move;
        public MoveDefinition enemyMove;
        /**
         * Damage sent to damageWild by the player's strike; the wild's HP may drop by less,
         * because it is floored at 0, or at 1 before the final phase.
         */
        public int wildDamage;
        /**
         * Accumulated with += in wildAction and stays 0 on skipped, fizzled or backfired enemy
         * actions.
         */
        public int companionDamage;
        public boolean critical;
        public String effectiveness = "";
        public String enemyEffectiveness = "";
        public boolean fieldBoost;
        public boolean focus;
        public boolean guarded;
        public int spGained;
        public String appliedStatus = "";
        public boolean statusRefreshed;
        public String replacedStatus = "";
        public boolean enemyGuarded;
        public boolean enemyFirst;
        /**
         * Snapshot of the wild status when the action starts, taken again right before the
         * player's hit.
         */
        public String previousStatus = "";
        public int statusTickDamage;
        public String statusTickStatus = "";
        /**
         * Set when a hit moved a major rift to its next phase; the remaining player or wild steps
         * of that turn are skipped.
         */
        public boolean phaseShift;
        /**
         * "SKIPPED", "FIZZLED", "BACKFIRE" or empty; summary picks exactly one enemy line from it.
         */
        public String enemyStatusEffect = "";
        public int backfireDamage;
        public String passiveCue = "";
        public boolean bindAttempt;
        public boolean bindSuccess;
        /**
         * Final chance after adding the clamped timing bonus and capping at BIND_MAX.
         */
        public float bindChance;
        public float bindBonus;
        /**
         * Attempts remaining before escape; after a failure it already counts that failure.
         */
        public int bindsLeft;
        /**
         * HP actually regained after a failed bind, which is smaller than the nominal amount when
         * capped at wildMaxHp.
         */
        public int integrityRegained;
    }

    private final Beast companion;
    private final Beast wild;
    private final RiftEncounter encounter;
    /**
     * Clamped to at least 1, so the (hunterRank - 1) growth terms never go negative.
     */
    private final int hunterRank;
    private final int companionLevel;
    private final String heldEffect;
    private final int heldValue;
    private final int traitFocus;
    private final int traitStamina;
    private final boolean nightHunter;
    /**
     * Source for every roll: speed order, crits, damage spread, status application, enemy move
     * choice, status side effects and binds.
     */
    private final Random random;

    /**
     * Unmodifiable list indexed by useMove and damageRange; its order follows effectiveLoadout.
     */
    private final List<MoveDefinition> moves;
    private final List<MoveDefinition> wildMoves;
    /**
     * Set once in configure from hunter rank, the wild's base stage and whether the rift is major.
     */
    private int wildLevel;

    private int companionHp;
    private int companionMaxHp;
    private int stamina;
    private int staminaMax;
    private int wildHp;
    private int wildMaxHp;
    /**
     * Starts at 1 and rises only in endRound while the battle is active.
     */
    private int round = 1;

    /**
     * Upper-case status name or empty, paired with wildStatusTurns as its remaining duration; both
     * are cleared together in decrementStatus and shiftMajorPhase.
     */
    private String wildStatus = "";
    private int wildStatusTurns;
    /**
     * Set by a companion GUARD move before either side acts and cleared in endRound; it halves the
     * wild's damage for that round.
     */
    private boolean guardActive;
    /**
     * Set when the wild uses a GUARD move; it cuts the player's damage to 60% until endRound or a
     * phase shift clears it.
     */
    private boolean wildGuardActive;
    /**
     * One-time reduction, spent on the first wild hit of at least 8 damage.
     */
    private boolean bitshieldAvailable;
    /**
     * True until the companion's first strike and again after each phase shift; ProcessClassRules
     * receives it for crit and outgoing damage.
     */
    private boolean firstStrike = true;
    /**
     * Unlike firstStrike, the two first-hit flags are never reset, so each incoming first-hit
     * multiplier applies once per battle.
     */
    private boolean companionFirstHit = true;
    private boolean wildFirstHit = true;
    /**
     * Cleared after the wild's first damage roll and restored on each phase shift.
     */
    private boolean enemyFirstTechnique = true;
    private boolean wonByBind;
    private Outcome outcome = Outcome.ACTIVE;
    /**
     * Reset at the start of every action, so the accessor reports only the latest turn.
     */
    private boolean phaseShiftedThisTurn;
    /**
     * Runs from 1 to majorPhaseCount; binding and final defeat are only possible once it reaches
     * the last phase.
     */
    private int majorPhase = 1;
    private int majorPhaseCount = 1;
    /**
     * Kept between 0 and 3: +1 for each player strike, -1 for each phase shift.
     */
    private int momentum;
    /**
     * Capped at 3 everywhere it rises; it drops by one on each failed bind.
     */
    private int focusStacks;
    private int failedBinds;
    /**
     * Lets chooseEnemyMove avoid choosing a guard twice in a row.
     */
    private MoveDefinition lastEnemyMove;
    /**
     * Chosen in configure and in each endRound, then used by wildAction and shown by enemyIntent,
     * so the previewed intent is the move that is actually played.
     */
    private MoveDefinition plannedEnemyMove;

    private float companionAttack;
    private float companionDefense;
    private float companionSpeed;
    private float wildAttack;
    private float wildDefense;
    private float wildSpeed;

    /**
     * Convenience form with companion level 1 and no saved loadout.
     */
    public BattleEngine(Beast companion, Beast wild,
                        RiftEncounter encounter, int hunterRank, int baseHp) {
        this(companion, wild, encounter, hunterRank, 1, baseHp, null);
    }

    /**
     * Same as the four-argument form but with a saved loadout.
     */
    public BattleEngine(Beast companion, Beast wild,
                        RiftEncounter encounter, int hunterRank, int baseHp,
                        List<String> loadout) {
        this(companion, wild, encounter, hunterRank, 1, baseHp, loadout);
    }

    /**
     * Defaults to no held effect, zero traits and no night bonus.
     */
    public BattleEngine(Beast companion, Beast wild,
                        RiftEncounter encounter, int hunterRank,
                        int companionLevel, int baseHp, List<String> loadout) {
        this(companion, wild, encounter, hunterRank, companionLevel, baseHp, loadout,
                "", 0, 0, 0, false);
    }

    /**
     * Full constructor; every shorter form delegates here.
     */
    public BattleEngine(Beast companion, Beast wild,
                        RiftEncounter encounter, int hunterRank,
                        int companionLevel, int baseHp, List<String> loadout,
                        String heldEffect, int heldValue,
                        int traitFocus, int traitStamina, boolean nightHunter) {
        this.companion = companion;
        this.wild = wild;
        this.encounter = encounter;
        // Clamping to at least 1 keeps the rank-based growth terms non-negative.
        this.hunterRank = Math.max(1, hunterRank);
        this.companionLevel = Math.max(1, companionLevel);
        // Lower-cased once, so later comparisons against lower-case effect names match regardless
        // of the caller's casing.
        this.heldEffect = heldEffect == null ? "" : heldEffect.toLowerCase(Locale.ROOT);
        this.heldValue = Math.max(0, heldValue);
        this.traitFocus = Math.max(0, traitFocus);
        this.traitStamina = Math.max(0, traitStamina);
        this.nightHunter = nightHunter;
        // A null encounter still gives a fixed base seed, XORed with the constant.
        long seed = (encounter == null ? 0L : encounter.seed) ^ 0xB17D5L;
        // deterministicSeeds is read here, at construction; when set, two engines built for the
        // same encounter seed draw the same roll sequence, otherwise nanoTime is mixed in.
        this.random = new Random(deterministicSeeds ? seed : seed ^ System.nanoTime() * 0x9E3779B97F4A7C15L);
        // Both move lists must exist before configure(), because configure ends by calling
        // chooseEnemyMove, which reads wildMoves.
        this.moves = buildMoves(companion, loadout);
        this.wildMoves = buildWildMoves(wild);
        configure(baseHp);
    }

    /**
     * Derives wild stats from hunter rank and rift, then companion stats from level and sync, then
     * stamina, focus and momentum from held effect, traits, class and passives. It ends by
     * planning the first enemy move.
     */
    private void configure(int companionBaseHp) {
        boolean major = encounter != null && encounter.isMajorRift();
        // Everything below that scales by wildSync depends on this level.
        wildLevel = BattleRules.wildLevel(hunterRank, wild.baseStage, major);
        float wildSync = BattleRules.syncFactor(wild.baseStage, wildLevel);
        // A missing hp stat falls back to 55.
        float baseWildHp = stat(wild, "hp", 55) * wildSync;
        float hp = baseWildHp + (hunterRank - 1) * WILD_HP_PER_RANK + WILD_HP_FLAT;
        if (major) hp *= MAJOR_HP;
        else if (encounter != null && "VOLATILE".equalsIgnoreCase(encounter.stability)) hp *= VOLATILE_HP;
        // Wild HP never starts below 30, which keeps every later division by wildMaxHp safe.
        wildMaxHp = Math.max(30, Math.round(hp));
        // Wild attack grows by 1 per rank above 1; defense and speed grow by 0.5.
        wildAttack = stat(wild, "attack", 12) * wildSync + (hunterRank - 1);
        wildDefense = stat(wild, "defense", 12) * wildSync + (hunterRank - 1) * COMPANION_DEF_PER_LEVEL;
        wildSpeed = stat(wild, "speed", 12) * wildSync + (hunterRank - 1) * COMPANION_DEF_PER_LEVEL;
        // Major rifts always have at least two phases; other rifts have one, so all phase checks
        // treat them as already in their last phase.
        majorPhaseCount = major ? Math.max(2, encounter.majorPhaseCount) : 1;
        // debugStartPhase is clamped into [1, majorPhaseCount].
        majorPhase = major ? Math.max(1, Math.min(majorPhaseCount,
                encounter.debugStartPhase)) : 1;
        wildHp = wildMaxHp;
        // Applied only for values strictly between 0 and 1; anything else starts at full HP.
        if (major && encounter.debugStartIntegrity > 0f && encounter.debugStartIntegrity < 1f) {
            wildHp = Math.max(1, Math.round(wildMaxHp * encounter.debugStartIntegrity));
        }

        float companionSync = BattleRules.syncFactor(companion.baseStage, companionLevel);
        // Companion HP is baseHp minus the missing sync share of the hp stat; baseHp 100, sync 0.8
        // and hp 60 give 100 - round(12.0) = 88, with a floor of 30.
        companionHp = companionMaxHp = Math.max(30, companionBaseHp
                - Math.round((1f - companionSync) * stat(companion, "hp", 60)));
        // Attack grows by 2 per level above 1 (0.5 * 4); defense and speed grow by 0.5 each.
        companionAttack = stat(companion, "attack", 12) * companionSync
                + (companionLevel - 1) * COMPANION_DEF_PER_LEVEL * 4f;
        companionDefense = stat(companion, "defense", 12) * companionSync
                + (companionLevel - 1) * COMPANION_DEF_PER_LEVEL;
        companionSpeed = stat(companion, "speed", 12) * companionSync
                + (companionLevel - 1) * COMPANION_DEF_PER_LEVEL;

        // The "stamina" held effect adds at least 4, then traits and the class entry bonus are
        // added; the battle starts at full stamina.
        staminaMax = BattleRules.battleSpMax(stat(companion, "stamina", 100), companionLevel);
        if ("stamina".equals(heldEffect)) staminaMax += Math.max(4, heldValue);
        staminaMax += traitStamina;
        staminaMax += ProcessClassRules.entryStamina(companion);
        stamina = staminaMax;
        wonByBind = false;
        bitshieldAvailable = hasPassive("Bitshield");
        // Math.max means entry values can only raise momentum and focus, never lower them.
        momentum = Math.max(momentum, ProcessClassRules.entryMomentum(companion));
        focusStacks = Math.max(focusStacks,
                ProcessClassRules.entryFocus(companion) + traitFocus +
                        ("quick_focus".equals(heldEffect) ? 1 : 0));
        if (hasPassive("Overload") && isRift("EMBER", "STATIC")) {
            momentum = Math.max(momentum, 1);
        }
        if (hasPassive("Kernel Heart") && encounter != null &&
                "QUIET".equalsIgnoreCase(encounter.stability)) {
            focusStacks = Math.max(focusStacks, 1);
        }
        // The cap is applied after all focus sources, so class, trait and quick_focus together
        // still give at most 3.
        focusStacks = Math.min(3, focusStacks);
        // Planned now so enemyIntent has a move before the first action.
        plannedEnemyMove = chooseEnemyMove();
    }

    public List<MoveDefinition> moves() { return moves; }
    public List<MoveDefinition> wildMoves() { return wildMoves; }

    /**
     * Rejections happen before any stamina is spent. Afterwards the enemy may act first, the
     * player strikes unless the battle ended or the phase shifted, and the enemy acts last if it
     * did not go first.
     */
    public TurnResult useMove(int moveIndex) {
        phaseShiftedThisTurn = false;
        if (outcome != Outcome.ACTIVE) return rejected(Strings.get("battle.msg.ended"));
        if (moveIndex < 0 || moveIndex >= moves.size()) {
            return rejected(Strings.get("battle.msg.unknown_move"));
        }
        MoveDefinition move = moves.get(moveIndex);
        if (stamina < move.staminaCost) {
            return rejected(Strings.format("battle.msg.need_sp", move.displayName()));
        }

        // Stamina is spent before either side acts and is not refunded if the battle ends during
        // the turn.
        stamina -= move.staminaCost;
        TurnResult r = newResult();
        r.move = move;
        // Turn order is rolled before the guard flag is set; a companion GUARD move never lets the
        // enemy go first.
        boolean enemyFirst = enemyActsFirst(move);
        r.enemyFirst = enemyFirst;

        // Set before either side acts, so a guard halves the wild's hit in either order.
        if (move.role == MoveDefinition.Role.GUARD) {
            guardActive = true;
            r.guarded = true;
        }

        if (enemyFirst) wildAction(r);
        // A phase shift ends the turn's actions, so the new phase starts cleanly at the next
        // action.
        if (outcome == Outcome.ACTIVE && !r.phaseShift) playerStrike(r, move);
        if (!enemyFirst && outcome == Outcome.ACTIVE && !r.phaseShift) wildAction(r);
        return endRound(r);
    }

    /**
     * Regeneration, guard reset, round advance and replanning happen only while active; on a
     * finished battle the state is left unchanged but the message is still built.
     */
    private TurnResult endRound(TurnResult r) {
        if (outcome == Outcome.ACTIVE) {
            stamina = Math.min(staminaMax, stamina + SP_REGEN_PER_ROUND);
            guardActive = false;
            wildGuardActive = false;
            round++;
            // Replanning after the round ends gives the UI the next intent before the player
            // chooses.
            plannedEnemyMove = chooseEnemyMove();
        }
        r.outcome = outcome;
        r.message = summary(r);
        return r;
    }

    /**
     * Gains stamina and focus, then the wild acts; the companion does not strike. Example: 90 of
     * 100 stamina with a gain of 22 reports spGained 10, because the cap is applied first.
     */
    public TurnResult focus() {
        phaseShiftedThisTurn = false;
        if (outcome != Outcome.ACTIVE) return rejected(Strings.get("battle.msg.ended"));
        TurnResult r = newResult();
        r.focus = true;
        int gain = ProcessClassRules.focusStaminaBonus(companion)
                + (hasPassive("Kernel Heart") ? 30 : FOCUS_SP);
        int before = stamina;
        // An Overload passive in a STATIC rift gives two stacks instead of one.
        focusStacks = Math.min(3,
                focusStacks + (hasPassive("Overload") && isRift("STATIC") ? 2 : 1));
        stamina = Math.min(staminaMax, stamina + gain);
        r.spGained = stamina - before;
        if (hasPassive("Kernel Heart")) r.passiveCue = "Kernel Heart";
        wildAction(r);
        return endRound(r);
    }

    public TurnResult bind() {
        return bind(0f);
    }

    /**
     * Attempts to bind the wild beast. The timing bonus adds at most
     * BIND_TIMING_MAX to the chance; after MAX_FAILED_BINDS failures it escapes.
     */
    public TurnResult bind(float timingBonus) {
        // Cleared even on rejected attempts, like the other actions.
        phaseShiftedThisTurn = false;
        if (outcome != Outcome.ACTIVE) return rejected(Strings.get("battle.msg.ended"));
        // Binding is locked until the final phase of a major rift.
        if (majorPhase < majorPhaseCount) {
            return rejected(Strings.get("battle.msg.bind_phase_locked"));
        }
        if (!isBindWindow()) {
            return rejected(Strings.format("battle.msg.bind_too_strong",
                    Math.round(BIND_THRESHOLD * 100)));
        }

        TurnResult r = newResult();
        // Clamped into [0, BIND_TIMING_MAX] before it is added.
        float bonus = Math.max(0f, Math.min(BIND_TIMING_MAX, timingBonus));
        float chance = Math.min(BIND_MAX, bindChance() + bonus);
        r.bindAttempt = true;
        r.bindBonus = bonus;
        r.bindChance = chance;

        // A success returns right away without endRound: no stamina regeneration, no wild action,
        // no round advance. The message is set here because summary adds its win line only for
        // wins that were not by binding.
        if (random.nextFloat() < chance) {
            outcome = Outcome.WON;
            wonByBind = true;
            r.bindSuccess = true;
            r.outcome = outcome;
            r.message = Strings.get("battle.msg.bind_success");
            return r;
        }

        // A failure costs one focus stack and heals the wild beast, which can lift integrity above
        // BIND_THRESHOLD and close the window.
        failedBinds++;
        focusStacks = Math.max(0, focusStacks - 1);
        int before = wildHp;
        wildHp = Math.min(wildMaxHp,
                before + Math.max(1, Math.round(wildMaxHp * BIND_FAIL_REGAIN)));
        r.integrityRegained = wildHp - before;
        r.bindsLeft = Math.max(0, MAX_FAILED_BINDS - failedBinds);

        // The third failure ends the battle as ESCAPED, without a wild action or endRound.
        if (failedBinds >= MAX_FAILED_BINDS) {
            outcome = Outcome.ESCAPED;
            r.outcome = outcome;
            r.message = Strings.get("battle.msg.escaped");
            return r;
        }

        // A failure that does not end the battle still gives the wild beast its turn.
        wildAction(r);
        return endRound(r);
    }

    /**
     * Fills previousStatus and bindsLeft so every accepted result carries them, even when no
     * strike happens.
     */
    private TurnResult newResult() {
        TurnResult r = new TurnResult();
        r.previousStatus = wildStatus;
        r.bindsLeft = Math.max(0, MAX_FAILED_BINDS - failedBinds);
        return r;
    }

    /**
     * Rolls a crit, computes damage with a ±8% spread, applies the one-time wild first-hit
     * multiplier, records the hit and damages the wild beast. Only if the battle continues without
     * a phase shift does it roll for the move's status.
     */
    private void playerStrike(TurnResult r, MoveDefinition move) {
        float effect = attributeMultiplier(move);
        float field = fieldMultiplier(move, r);
        // Crit chance adds focus and status, Wildcard in MYSTIC rifts and the class bonus, and is
        // capped at 0.40 when rolled.
        float crit = BattleRules.criticalChance(focusStacks, wildStatus);
        if (hasPassive("Wildcard") && isRift("MYSTIC")) crit += 0.08f;
        crit += ProcessClassRules.critBonus(companion, firstStrike);
        boolean critical = random.nextFloat() < Math.min(0.40f, crit);
        float damage = basePlayerDamage(move, effect, field);
        // Spread multiplier in [0.92, 1.08); damageRange uses the same bounds.
        damage *= random.nextFloat() * 0.16f + 0.92f;
        if (wildFirstHit) {
            damage *= ProcessClassRules.incomingFirstHitMultiplier(wild);
            wildFirstHit = false;
        }
        if (critical) {
            damage *= CRIT_MULTIPLIER;
            if (r.passiveCue.isEmpty() && hasPassive("Wildcard") && isRift("MYSTIC")) {
                r.passiveCue = "Wildcard";
            }
        }
        // Every landed strike deals at least 2.
        int dealt = Math.max(2, Math.round(damage));
        // Cleared only after outgoingMultiplier and critBonus have already seen the first-strike
        // flag.
        firstStrike = false;
        momentum = Math.min(3, momentum + 1);

        r.previousStatus = wildStatus;
        r.wildDamage = dealt;
        r.critical = critical;
        r.effectiveness = BattleRules.effectivenessLabel(effect);
        r.fieldBoost = field > 1.05f;
        r.enemyGuarded = wildGuardActive;
        damageWild(dealt, r);
        // A win or phase shift skips the status roll; a shift has already cleared the status.
        if (outcome != Outcome.ACTIVE || r.phaseShift) return;

        // The move's own chance plus rift and class modifiers, plus 0.08 for static_resonance on
        // STATIC moves, capped at 0.95.
        float statusChance = move.statusChance
                + BattleRules.fieldStatusModifier(move, riftType())
                + ProcessClassRules.statusBonus(companion, move);
        if ("static_resonance".equals(heldEffect) && move.type != null
                && "STATIC".equalsIgnoreCase(move.type)) statusChance += 0.08f;
        statusChance = Math.min(0.95f, statusChance);
        if (move.status == null || isBlank(move.status) ||
                random.nextFloat() >= statusChance) return;
        String applied = move.status.toUpperCase(Locale.ROOT);
        // CORRUPTED lasts 3 turns in EMBER rifts; every other case lasts 2.
        int duration = isRift("EMBER") && "CORRUPTED".equals(applied) ? 3 : 2;
        // Reapplying the same status keeps the longer of its remaining and new duration (3 left
        // plus a new 2 stays 3); a different status replaces the old one and sets exactly the new
        // duration.
        r.statusRefreshed = applied.equals(wildStatus);
        if (!r.statusRefreshed && !wildStatus.isEmpty()) r.replacedStatus = wildStatus;
        wildStatus = applied;
        wildStatusTurns = Math.max(wildStatusTurns, duration);
        if (!r.statusRefreshed) wildStatusTurns = duration;
        r.appliedStatus = applied;
    }

    /**
     * Deterministic damage pipeline shared by playerStrike and damageRange: scaled attack and
     * power, type, field and class multipliers, wild defense, overall scale, level growth, then
     * SOAKED (+12%) and a wild guard (×0.60). CONTROL moves start at 0.84.
     */
    private float basePlayerDamage(MoveDefinition move, float effect, float field) {
        float role = move.role == MoveDefinition.Role.CONTROL ? 0.84f : 1.00f;
        float raw = AlphanumericFieldFilter.applyScaledProgress(
                companionAttack, PLAYER_ATK_WEIGHT, move.power, role);
        raw *= effect;
        raw *= field;
        raw *= ProcessClassRules.outgoingMultiplier(
                companion, move, firstStrike, momentum);
        // Defense 25 gives 100 / 125 = 0.8.
        raw *= defenseFactor(wildDefense);
        raw *= PLAYER_DAMAGE_SCALE;
        raw = AlphanumericFieldFilter.applyScaledProgress(
                companionLevel - 1, PLAYER_LEVEL_GROWTH, 1f, raw);
        if ("SOAKED".equals(wildStatus)) {
            raw *= 1.12f;
        }
        if (wildGuardActive) raw *= 0.60f;
        return raw;
    }

    /**
     * The class rule may soften the raw type multiplier for the companion.
     */
    private float attributeMultiplier(MoveDefinition move) {
        float attribute = BattleRules.typeMultiplier(move.type, wild.type);
        return ProcessClassRules.softenDisadvantage(companion, attribute);
    }

    /**
     * Multiplies rift, passive, resonance and night bonuses together. Of the three passive cues,
     * the last match wins; Night Hunter is shown only when none matched. The cue is written only
     * if a result is given and its cue is still empty, so damageRange can pass null.
     */
    private float fieldMultiplier(MoveDefinition move, TurnResult result) {
        float field = BattleRules.fieldPowerModifier(move, riftType());
        String cue = "";
        if (hasPassive("Overload") && isRift("EMBER", "STATIC")) {
            field *= 1.12f;
            cue = "Overload";
        }
        if (hasPassive("Deep Cache") && isRift("AQUA") && move.role != MoveDefinition.Role.ATTACK) {
            field *= 1.10f;
            cue = "Deep Cache";
        }
        if (hasPassive("Root Process") && isRift("FLORA") && move.role == MoveDefinition.Role.GUARD) {
            field *= 1.12f;
            cue = "Root Process";
        }
        // "ember_resonance" strips to "ember", which matches EMBER moves case-insensitively for
        // ×1.08.
        if (heldEffect.endsWith("_resonance")) {
            String type = heldEffect.substring(0, heldEffect.length() - "_resonance".length());
            if (move.type != null && type.equalsIgnoreCase(move.type)) field *= 1.08f;
        }
        // In major rifts these two effects add ×1.12 or ×1.10, on top of any match from the suffix
        // rule above.
        if (("royal_resonance".equals(heldEffect) || "major_resonance".equals(heldEffect)) &&
                encounter != null && encounter.isMajorRift()) {
            field *= "major_resonance".equals(heldEffect) ? 1.12f : 1.10f;
        }
        if (nightHunter && encounter != null &&
                "NIGHT".equalsIgnoreCase(encounter.daypart)) {
            field *= 1.08f;
            if (cue.isEmpty()) cue = "Night Hunter";
        }
        if (result != null && result.passiveCue.isEmpty()) result.passiveCue = cue;
        return field;
    }

    /**
     * Compares the upper-cased rift type exactly against the arguments, so the candidates must be
     * upper-case; a missing rift type is "" and matches none of them.
     */
    private boolean isRift(String... types) {
        String type = riftType().toUpperCase(Locale.ROOT);
        for (String candidate : types) if (type.equals(candidate)) return true;
        return false;
    }

    /**
     * At low integrity (< 0.30), if the last move was not a guard, there is a 35% chance to pick a
     * random guard. Otherwise attacks are weighted by the square of power × effectiveness² ×
     * field, with CONTROL at ×0.85. Scores of 40 and 20 give weights 1600 and 400, which is 80%
     * and 20%.
     */
    private MoveDefinition chooseEnemyMove() {
        List<MoveDefinition> attacks = new ArrayList<>();
        List<MoveDefinition> guards = new ArrayList<>();
        for (MoveDefinition move : wildMoves) {
            if (move.role == MoveDefinition.Role.GUARD) guards.add(move);
            else attacks.add(move);
        }

        boolean lastGuard = lastEnemyMove != null &&
                lastEnemyMove.role == MoveDefinition.Role.GUARD;
        if (!guards.isEmpty() && !lastGuard &&
                wildIntegrity() < 0.30f && random.nextFloat() < 0.35f) {
            return guards.get(random.nextInt(guards.size()));
        }

        // With only guard moves available, one is picked uniformly.
        if (attacks.isEmpty()) return wildMoves.get(random.nextInt(wildMoves.size()));
        float[] weight = new float[attacks.size()];
        float total = 0f;
        for (int i = 0; i < attacks.size(); i++) {
            MoveDefinition m = attacks.get(i);
            float effectiveness = BattleRules.typeMultiplier(m.type, companion.type);
            float score = m.power * effectiveness * effectiveness
                    * BattleRules.fieldPowerModifier(m, riftType());
            if (m.role == MoveDefinition.Role.CONTROL) score *= 0.85f;
            weight[i] = score * score;
            total += weight[i];
        }

        // Subtracting weights until the roll reaches zero picks each attack in proportion to its
        // weight; with a total of 0 the first attack is chosen.
        float roll = random.nextFloat() * total;
        for (int i = 0; i < attacks.size(); i++) {
            roll -= weight[i];
            if (roll <= 0f) return attacks.get(i);
        }
        // Catches float rounding that leaves the roll just above zero after the loop.
        return attacks.get(attacks.size() - 1);
    }

    /**
     * The damage tick comes first, then the planned move, a possible LOCKED skip, a guard, the
     * damage roll, Bitshield, and the STATIC or UNSTABLE side effects. The status duration drops
     * once on every path that reaches the move or ends the battle.
     */
    private void wildAction(TurnResult r) {
        if (outcome != Outcome.ACTIVE) return;
        // CORRUPTED ticks for 5% of max HP and OVERHEATED for 3%, at least 1; with a maximum of 80
        // that is 4 or round(2.4) = 2.
        if (wildStatusTurns > 0 && ("CORRUPTED".equals(wildStatus) ||
                "OVERHEATED".equals(wildStatus))) {
            float fraction = "CORRUPTED".equals(wildStatus) ? 0.05f : 0.03f;
            int tick = Math.max(1, Math.round(wildMaxHp * fraction));
            r.statusTickDamage = tick;
            r.statusTickStatus = wildStatus;
            damageWild(tick, r);
            // A tick that wins or shifts the phase ends the wild's action before it moves.
            if (outcome != Outcome.ACTIVE || r.phaseShift) { decrementStatus(); return; }
        }

        // The planned move is preferred, so the intent shown to the player is the move that is
        // used.
        MoveDefinition move = plannedEnemyMove != null ?
                plannedEnemyMove : chooseEnemyMove();
        lastEnemyMove = move;
        r.enemyMove = move;
        // LOCKED makes the wild skip 25% of the time; the move is still recorded as lastEnemyMove.
        if (wildStatusTurns > 0 && "LOCKED".equals(wildStatus) &&
                random.nextFloat() < 0.25f) {
            r.enemyStatusEffect = "SKIPPED";
            decrementStatus();
            return;
        }
        // A guard move still deals damage, scaled by its 0.54 role factor.
        if (move.role == MoveDefinition.Role.GUARD) wildGuardActive = true;
        float effect = ProcessClassRules.softenDisadvantage(wild,
                BattleRules.typeMultiplier(move.type, companion.type));
        r.enemyEffectiveness = BattleRules.effectivenessLabel(effect);
        float damage = baseWildDamage(move, effect);
        damage *= random.nextFloat() * 0.16f + 0.92f;
        // Cleared after baseWildDamage has used the flag for this hit.
        enemyFirstTechnique = false;
        if (companionFirstHit) {
            damage *= ProcessClassRules.incomingFirstHitMultiplier(companion);
            companionFirstHit = false;
        }
        // The companion's guard halves the hit, and every wild hit deals at least 1.
        int dealt = Math.max(1, Math.round(guardActive ? damage * 0.50f : damage));

        // Bitshield cuts the first hit of 8 or more to 55%, so 20 becomes 11, once per battle.
        if (bitshieldAvailable && dealt >= 8) {
            dealt = Math.max(1, Math.round(dealt * 0.55f));
            bitshieldAvailable = false;
            if (r.passiveCue.isEmpty()) r.passiveCue = "Bitshield";
        }

        // STATIC makes 30% of hits deal nothing; the status still counts down below.
        if (wildStatusTurns > 0 && "STATIC".equals(wildStatus) &&
                random.nextFloat() < 0.30f) {
            r.enemyStatusEffect = "FIZZLED";
            dealt = 0;
        } else if (wildStatusTurns > 0 && "UNSTABLE".equals(wildStatus) &&
                random.nextFloat() < 0.20f) {
            r.enemyStatusEffect = "BACKFIRE";
            r.backfireDamage = Math.max(1, dealt / 2);
            decrementStatus();
            damageWild(r.backfireDamage, r);
            return;
        }

        decrementStatus();
        r.companionDamage += dealt;
        companionHp = Math.max(0, companionHp - dealt);
        // The companion's HP is floored at 0, so LOST is set the moment it runs out.
        if (companionHp <= 0) outcome = Outcome.LOST;
    }

    /**
     * Same shape as the player's pipeline, with role factors 0.72, 0.54 and 0.82 and momentum
     * passed as 0, then major-phase, low-rank and status scaling. It uses no randomness, so
     * enemyIntentThreat can call it.
     */
    private float baseWildDamage(MoveDefinition move, float effect) {
        float role = move.role == MoveDefinition.Role.CONTROL ? 0.72f :
                move.role == MoveDefinition.Role.GUARD ? 0.54f : 0.82f;
        float raw = AlphanumericFieldFilter.applyScaledProgress(
                wildAttack, WILD_ATK_WEIGHT, move.power, role);
        raw *= effect;
        raw *= BattleRules.fieldPowerModifier(move, riftType());
        raw *= ProcessClassRules.outgoingMultiplier(wild, move, enemyFirstTechnique, 0);
        raw *= defenseFactor(companionDefense);
        raw *= WILD_DAMAGE_SCALE;
        raw = AlphanumericFieldFilter.applyScaledProgress(
                wildLevel - 1, WILD_LEVEL_GROWTH, 1f, raw);
        // Only major rifts have more than one phase. At rank 5 in phase 2 the scale is 1.10 × 0.70
        // = 0.77.
        if (majorPhaseCount > 1) {
            float cap = Math.min(1f, 0.65f + hunterRank * 0.01f);
            float phaseScale = (1f + (majorPhase - 1) * 0.10f) * cap;
            raw *= phaseScale;
        }
        // An extra scaling step that applies only to hunter ranks 1 to 3.
        if (hunterRank < 4) {
            raw = AlphanumericFieldFilter.applyScaledProgress(
                    hunterRank, 0.10f, 0.60f, raw);
        }
        // These reductions apply only while the status still has turns left.
        if (wildStatusTurns > 0) {
            if ("ROOTED".equals(wildStatus)) raw *= 0.75f;
            else if ("PHASED".equals(wildStatus)) raw *= 0.80f;
            else if ("OVERHEATED".equals(wildStatus)) raw *= 0.90f;
        }
        return raw;
    }

    /**
     * Negative damage counts as 0. Before the last phase, HP at or below the break mark shifts the
     * phase and HP is floored at 1. In the last phase, reaching 0 wins the battle.
     */
    private void damageWild(int damage, TurnResult r) {
        wildHp = Math.max(0, wildHp - Math.max(0, damage));
        if (majorPhase < majorPhaseCount) {
            if (wildHp <= Math.round(wildMaxHp * MAJOR_PHASE_BREAK_THRESHOLD)) {
                shiftMajorPhase();
                r.phaseShift = true;
                phaseShiftedThisTurn = true;
            }
            // After a shift this keeps the reset HP, which is already at least 1.
            wildHp = Math.max(1, wildHp); // cannot fall before the final phase
        } else if (wildHp <= 0) {
            outcome = Outcome.WON;
            wonByBind = false;
        }
    }

    /**
     * Besides advancing the phase and resetting HP, it clears status and the wild guard, costs one
     * momentum, and re-arms both first-strike flags for the new phase.
     */
    private void shiftMajorPhase() {
        majorPhase = Math.min(majorPhaseCount, majorPhase + 1);
        wildHp = Math.max(1, Math.round(wildMaxHp * MAJOR_PHASE_RESET));
        wildStatus = "";
        wildStatusTurns = 0;
        momentum = Math.max(0, momentum - 1);
        wildGuardActive = false;
        firstStrike = true;
        enemyFirstTechnique = true;
    }

    /**
     * A duration that reaches zero also clears the status name, so the status checks, which test
     * both fields, stay consistent.
     */
    private void decrementStatus() {
        if (wildStatusTurns <= 0) return;
        wildStatusTurns--;
        if (wildStatusTurns <= 0) { wildStatusTurns = 0; wildStatus = ""; }
    }

    /**
     * Negative defense counts as 0, giving a factor of 1; defense 100 halves damage.
     */
    private static float defenseFactor(float defense) {
        return 100f / (100f + Math.max(0f, defense));
    }

    /**
     * A companion guard never lets the enemy go first. Otherwise each side's speed is scaled by a
     * random factor in [0.90, 1.10), and a tie goes to the companion.
     */
    private boolean enemyActsFirst(MoveDefinition playerMove) {
        if (playerMove != null &&
                playerMove.role == MoveDefinition.Role.GUARD) return false;
        // A planned enemy guard always goes first.
        if (plannedEnemyMove != null &&
                plannedEnemyMove.role == MoveDefinition.Role.GUARD) return true;
        float mine = companionSpeed * (0.90f + random.nextFloat() * 0.20f);
        float their = wildSpeed * (0.90f + random.nextFloat() * 0.20f);
        return their > mine;
    }

    /**
     * Returns 0 before the last phase or above the integrity threshold. Inside the window it sums
     * the terms and clamps to [0.05, BIND_MAX]; it does not check the outcome itself.
     */
    public float bindChance() {
        if (majorPhase < majorPhaseCount) return 0f;
        // wildMaxHp is at least 30 from configure, so this division is defined.
        float integrity = (float) wildHp / wildMaxHp;
        if (integrity > BIND_THRESHOLD) return 0f;
        float missing = 1f - integrity;
        float chance = BIND_BASE + missing * BIND_MISSING_INTEGRITY;
        chance += focusStacks * BIND_PER_FOCUS;
        chance += momentum * BIND_PER_MOMENTUM;
        chance += BattleRules.bindStatusBonus(wildStatus);
        chance += BattleRules.stabilityBindModifier(
                encounter == null ? "" : encounter.stability);
        chance += BattleRules.rarityBindModifier(wild.rarity);
        if (hasPassive("Root Process") && isRift("FLORA")) chance += 0.08f;
        if (hasPassive("Deep Cache") && isRift("AQUA")) chance += 0.05f;
        return Math.max(0.05f, Math.min(BIND_MAX, chance));
    }

    /**
     * Same conditions as bindChance's zero checks, plus an active battle.
     */
    public boolean isBindWindow() {
        return outcome == Outcome.ACTIVE && majorPhase >= majorPhaseCount &&
                (float) wildHp / wildMaxHp <= BIND_THRESHOLD;
    }

    public int majorPhase() { return majorPhase; }
    public int majorPhaseCount() { return majorPhaseCount; }
    public boolean phaseShiftedThisTurn() { return phaseShiftedThisTurn; }
    public int failedBinds() { return failedBinds; }
    public int bindsLeft() { return Math.max(0, MAX_FAILED_BINDS - failedBinds); }

    /** Current HP of the wild beast as a share of its maximum; 1 if no maximum is set. */
    public float wildIntegrity() {
        return wildMaxHp <= 0 ? 1f : (float) wildHp / wildMaxHp;
    }

    /**
     * Bands by integrity: 0.20 gives "LOW", 0.40 gives "WEAKENED", 0.50 gives "TOO_HIGH".
     */
    public String bindIntegrityLabel() {
        float i = wildIntegrity();
        if (i <= 0.15f) return "CRITICAL";
        if (i <= 0.30f) return "LOW";
        if (i <= BIND_THRESHOLD) return "WEAKENED";
        return "TOO_HIGH";
    }

    /**
     * "LOCKED" outside the window, otherwise banded by bindChance, so 0.669 gives "STABLE".
     */
    public String bindSignalStrength() {
        if (!isBindWindow()) return "LOCKED";
        float c = bindChance();
        if (c >= 0.85f) return "PRIME";
        if (c >= 0.70f) return "STRONG";
        if (c >= 0.52f) return "STABLE";
        return "WEAK";
    }

    /**
     * Outside the window it explains the lock; inside it lists the base, focus, momentum, positive
     * status, stability and nonzero rarity terms as rounded percentages joined by " · ".
     */
    public String bindBreakdownLabel() {
        if (majorPhase < majorPhaseCount) {
            return Strings.format("battle.bind.why.phase", majorPhase, majorPhaseCount,
                    Math.round(MAJOR_PHASE_BREAK_THRESHOLD * 100));
        }
        if (!isBindWindow()) {
            return Strings.format("battle.bind.why.too_high", Math.round(wildIntegrity() * 100),
                    Math.round(BIND_THRESHOLD * 100));
        }
        List<String> parts = new ArrayList<>();
        // At integrity 0.40 this shows round((0.22 + 0.264) * 100) = 48.
        parts.add(Strings.format("battle.bind.why.base",
                Math.round((BIND_BASE + (1f - wildIntegrity()) * BIND_MISSING_INTEGRITY)
                        * 100)));
        if (focusStacks > 0) parts.add(Strings.format("battle.bind.why.focus",
                Math.round(focusStacks * BIND_PER_FOCUS * 100)));
        if (momentum > 0) parts.add(Strings.format("battle.bind.why.momentum",
                Math.round(momentum * BIND_PER_MOMENTUM * 100)));
        float status = BattleRules.bindStatusBonus(wildStatus);
        if (status > 0f) parts.add(KeyBuilder.label("status.", wildStatus) + " +" +
                Math.round(status * 100) + "%");
        float rift = BattleRules.stabilityBindModifier(encounter == null ? "" : encounter.stability);
        if (rift != 0f) parts.add(Strings.format("battle.bind.why.rift",
                (rift > 0 ? "+" : "") + Math.round(rift * 100)));
        float rarity = BattleRules.rarityBindModifier(wild.rarity);
        // The rarity term gets no "+" prefix, so a positive value shows as "5%" and a negative one
        // as "-5%".
        if (rarity != 0f) parts.add(KeyBuilder.label("rarity.", wild.rarity) + " " +
                Math.round(rarity * 100) + "%");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(" · ");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /** Lowest and highest damage the move at this index can deal right now. */
    public int[] damageRange(int moveIndex) {
        // Out-of-range indexes give {0, 0}. The range applies the wild first-hit multiplier while
        // it is still pending, ignores crits, and floors both ends at 2, as playerStrike does.
        if (moveIndex < 0 || moveIndex >= moves.size()) return new int[] {0, 0};
        MoveDefinition move = moves.get(moveIndex);
        float average = basePlayerDamage(
                move, attributeMultiplier(move), fieldMultiplier(move, null));
        if (wildFirstHit) {
            average *= ProcessClassRules.incomingFirstHitMultiplier(wild);
        }
        int low = Math.max(2, Math.round(average * 0.92f));
        int high = Math.max(2, Math.round(average * 1.08f));
        return new int[] {low, high};
    }

    /** The enemy's planned next move, or null once the battle is over. */
    public MoveDefinition enemyIntent() {
        // The planned enemy move while the battle is active.
        return outcome == Outcome.ACTIVE ? plannedEnemyMove : null;
    }

    /**
     * Returns 1 when there is no intent, which is the neutral type factor.
     */
    public float enemyIntentMatchup() {
        MoveDefinition intent = enemyIntent();
        return intent == null ? 1f :
                BattleRules.typeMultiplier(intent.type, companion.type);
    }

    /**
     * Estimates the planned hit as a share of the companion's max HP, ignoring spread, the
     * companion's guard and Bitshield. With a max of 90, an estimate of 20 is 0.22 and counts as
     * "HIGH"; a guard move always returns "GUARD".
     */
    public String enemyIntentThreat() {
        MoveDefinition intent = enemyIntent();
        if (intent == null) return "LOW";
        if (intent.role == MoveDefinition.Role.GUARD) return "GUARD";
        float effect = ProcessClassRules.softenDisadvantage(wild,
                BattleRules.typeMultiplier(intent.type, companion.type));
        float estimated = baseWildDamage(intent, effect) / Math.max(1, companionMaxHp);
        if (estimated >= 0.22f) return "HIGH";
        if (estimated >= 0.12f) return "MEDIUM";
        return "LOW";
    }

    /**
     * Compares base speeds only; the real turn order also rolls a random factor.
     */
    public boolean wildIsFaster() { return wildSpeed > companionSpeed; }

    /**
     * A prefix match, so passive names carrying a suffix still count.
     */
    private boolean hasPassive(String prefix) {
        return companion != null && companion.passive != null &&
                companion.passive.startsWith(prefix);
    }

    /**
     * Each missing link in the chain gives "", which matches no rift type check.
     */
    private String riftType() {
        return encounter == null || encounter.definition == null ||
                encounter.definition.type == null ? "" : encounter.definition.type;
    }

    /**
     * Builds a fresh result holding the current outcome without touching battle state.
     */
    private TurnResult rejected(String message) {
        TurnResult r = new TurnResult();
        r.rejected = true;
        r.message = message;
        r.outcome = outcome;
        return r;
    }

    /**
     * A null beast, a missing stats map or a missing key all give the fallback.
     */
    private static int stat(Beast beast, String key, int fallback) {
        return beast == null || beast.baseStats == null ? fallback :
                beast.baseStats.getOrDefault(key, fallback);
    }

    /**
     * Builds the turn text in a fixed order: focus, failed bind, hit, status, phase, tick, one
     * enemy line, then win or loss, joined by " · ". The win line is left out for bind wins.
     */
    private String summary(TurnResult r) {
        List<String> parts = new ArrayList<>();
        if (r.focus) parts.add(Strings.format("battle.msg.focus", r.spGained));
        if (r.bindAttempt && !r.bindSuccess) {
            parts.add(Strings.format("battle.msg.bind_failed",
                    Math.round(r.bindChance * 100), r.bindsLeft));
        }
        if (r.move != null && r.wildDamage > 0) {
            String key = r.critical ? "battle.msg.hit_crit" : "battle.msg.hit";
            parts.add(Strings.format(key, r.move.displayName(), r.wildDamage));
        }
        if (!r.appliedStatus.isEmpty()) parts.add(KeyBuilder.label("status.", r.appliedStatus));
        if (r.phaseShift) {
            parts.add(Strings.format("battle.msg.phase",
                    majorPhase, majorPhaseCount));
        }
        if (r.statusTickDamage > 0) parts.add(Strings.format("battle.msg.tick",
                KeyBuilder.label("status.", r.statusTickStatus), r.statusTickDamage));
        if ("SKIPPED".equals(r.enemyStatusEffect)) {
            parts.add(Strings.get("battle.msg.enemy_skipped"));
        } else if ("FIZZLED".equals(r.enemyStatusEffect)) {
            parts.add(Strings.get("battle.msg.enemy_fizzled"));
        } else if ("BACKFIRE".equals(r.enemyStatusEffect)) {
            parts.add(Strings.format("battle.msg.enemy_backfire", r.backfireDamage));
        } else if (r.enemyMove != null && r.companionDamage > 0) {
            parts.add(Strings.format("battle.msg.enemy_hit", wild.displayName,
                    r.enemyMove.displayName(), r.companionDamage));
        }
        if (outcome == Outcome.WON && !wonByBind) parts.add(Strings.get("battle.msg.won"));
        if (outcome == Outcome.LOST) parts.add(Strings.get("battle.msg.lost"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(" · ");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Resolves each loadout name against the companion's type and returns an unmodifiable list.
     */
    private List<MoveDefinition> buildMoves(Beast beast, List<String> saved) {
        List<MoveDefinition> out = new ArrayList<>();
        for (String name : effectiveLoadout(beast, saved)) {
            out.add(BattleRules.move(name, beast.type));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Up to four distinct moves: the saved loadout first, then the beast's own
     * moves, then the defaults for its type.
     */
    public static List<String> effectiveLoadout(Beast beast, List<String> saved) {
        // Saved entries come first, skipping null, blank and duplicate names, and the method
        // returns as soon as four are collected. Saved [A, A, " "], beast moves [B, A, C] and
        // defaults [D, E] give A, B, C, D.
        List<String> result = new ArrayList<>();
        if (saved != null) for (String name : saved) {
            if (name == null || isBlank(name)) continue;
            if (!result.contains(name)) result.add(name);
            if (result.size() == 4) return result;
        }
        if (result.size() < 4 &&
                beast != null && beast.moves != null) {
            for (String name : beast.moves) {
                if (name == null || isBlank(name)) continue;
                if (!result.contains(name)) result.add(name);
                if (result.size() == 4) break;
            }
        }
        if (result.size() < 4) {
            String type = beast == null ? null : beast.type;
            for (String name : BattleRules.defaultMoves(type)) {
                if (!result.contains(name)) result.add(name);
                if (result.size() == 4) break;
            }
        }
        return result;
    }

    /** True when the string holds only whitespace code points. */
    private static boolean isBlank(String s) {
        // Steps by code point, so surrogate pairs are tested as single characters.
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            if (!Character.isWhitespace(cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }

    private static List<MoveDefinition> buildWildMoves(Beast beast) {
        // Keep the declared order while dropping duplicate and
        // whitespace-only entries.
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        // A null move list simply leaves the set empty.
        if (beast.moves != null) {
            for (String name : beast.moves) {
                if (name == null) continue;
                boolean hasVisible = false;
                for (int i = 0; i < name.length();) {
                    int cp = name.codePointAt(i);
                    if (!Character.isWhitespace(cp)) { hasVisible = true; break; }
                    i += Character.charCount(cp);
                }
                if (hasVisible) unique.add(name);
            }
        }

        // Defaults are added only when fewer than two moves are usable, and the set keeps them
        // free of duplicates. Unlike the companion's list, this one has no limit of four.
        if (unique.size() < 2) {
            // Fewer than two usable moves: fill up with the type's defaults.
            for (String fallback : BattleRules.defaultMoves(beast.type)) unique.add(fallback);
        }

        List<MoveDefinition> out = new ArrayList<>();
        // Each remaining name is resolved against the wild beast's type, in insertion order.
        for (String name : unique) out.add(BattleRules.move(name, beast.type));
        return Collections.unmodifiableList(out);
    }

    public String wildStatus() { return wildStatus; }
    public int wildStatusTurns() { return wildStatusTurns; }
    /**
     * Lets callers tell a bind win apart from a knockout once the outcome is WON.
     */
    public boolean wonByBind() { return wonByBind; }
    public Outcome outcome() { return outcome; }
    public int round() { return round; }
    public int momentum() { return momentum; }
    public int focusStacks() { return focusStacks; }
    public int stamina() { return stamina; }
    public int staminaMax() { return staminaMax; }
    public int companionHp() { return companionHp; }
    public int companionMaxHp() { return companionMaxHp; }
    public int wildHp() { return wildHp; }
    public int wildMaxHp() { return wildMaxHp; }
    public int wildLevel() { return wildLevel; }

    /** When set, the random source is seeded from the encounter seed alone. */
    public static boolean deterministicSeeds;
}
