/*
 * Decides whether a player-owned beast can evolve and carries the evolution out. Eligibility
 * checks go to EvolutionQuest for requirements and branch rules. The private four-argument
 * evolveTo is the one path that consumes a catalyst, transforms the beast in PlayerData and saves.
 * Each public entry point only picks the target differently: the current beast, the preferred
 * ready branch (a favored care style first, else the first ready branch), or the branch that an
 * offered item satisfies. A static flag stops evolveTo from being re-entered while an evolution is
 * running.
 */
package at.solmerel.bytebeasts.manager;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;

import app.context.BeastsGame;

/** Evolves owned beasts. Targets, gates and items all come from {@link EvolutionQuest}. */
public final class EvolutionManager {
    /**
     * Set for the whole run of evolveTo, so a second evolveTo call made meanwhile returns false
     * instead of evolving twice. The finally block clears it, so early returns and exceptions
     * still reset it.
     */
    private static boolean evolving;

    private EvolutionManager() {
    }

    /**
     * Checks ownership plus readiness for any branch. Unlike canEvolveTo, it does not check that a
     * target exists in the beast catalogue.
     */
    public static boolean canEvolve(BeastsGame game, Beast beast) {
        return beast != null
                && beast.id != null
                && game.playerData.ownedBeasts.contains(beast.id)
                && EvolutionQuest.ready(beast, game.playerData);
    }

    /**
     * Checks one exact branch: the beast must be owned, the target must be a loaded beast, and
     * that branch must be ready. Readiness also requires a usable catalyst when the branch needs
     * one.
     */
    public static boolean canEvolveTo(BeastsGame game, Beast beast, String targetBeastId) {
        return beast != null
                && beast.id != null
                && game.playerData.ownedBeasts.contains(beast.id)
                && ResourceLoader.beasts.containsKey(targetBeastId)
                && EvolutionQuest.readyFor(beast, game.playerData, targetBeastId);
    }

    public static boolean evolveCurrent(BeastsGame game) {
        Beast current = game.playerData.currentBeast;
        return current != null && evolvePreferred(game, current);
    }

    /**
     * A null current beast is handled by canEvolveTo inside evolveTo, which then returns false.
     */
    public static boolean evolveCurrentTo(BeastsGame game, String targetBeastId) {
        return evolveTo(game, game.playerData.currentBeast, targetBeastId, null);
    }

    public static boolean evolvePreferred(BeastsGame game, Beast beast) {
        String target = preferredTarget(game, beast);
        return target != null && evolveTo(game, beast, target, null);
    }

    public static boolean evolveTo(BeastsGame game, Beast beast, String targetBeastId) {
        return evolveTo(game, beast, targetBeastId, null);
    }

    /**
     * Skips branches that are not ready or whose id is not in the catalogue. The first favored
     * branch wins, otherwise the first ready one. Example: with next [A, B], both ready and only B
     * favored, it returns B; with neither favored it returns A; with none ready it returns null.
     */
    public static String preferredTarget(BeastsGame game, Beast beast) {
        if (beast == null || beast.evolution == null || beast.evolution.next == null) {
            return null;
        }
        String fallback = null;
        for (String id : beast.evolution.next) {
            if (!EvolutionQuest.readyFor(beast, game.playerData, id) || !ResourceLoader.beasts.containsKey(id)) {
                continue;
            }
            if (fallback == null) {
                fallback = id;
            }
            if (EvolutionQuest.branchFavored(id, beast, game.playerData)) {
                return id;
            }
        }
        return fallback;
    }

    public static boolean tryEvolutionWithItem(BeastsGame game, String itemId) {
        return tryEvolutionWithItem(game, game.playerData.currentBeast, itemId);
    }

    /** Evolves the current beast to its preferred ready route. */
    public static boolean tryLevelUpEvolution(BeastsGame game) {
        return evolveCurrent(game);
    }

    private static boolean evolveTo(
            BeastsGame game,
            Beast beast,
            String targetBeastId,
            String preferredItemId) {
        if (evolving) {
            return false;
        }
        evolving = true;
        try {
        // Readiness is checked again here, so the catalyst requirement is already known to be met
        // before any item is consumed.
        if (!canEvolveTo(game, beast, targetBeastId)) {
            return false;
        }
        PlayerData data = game.playerData;
        String required = EvolutionQuest.requiredItem(beast, targetBeastId);
        // The catalyst is consumed before the transform; if it cannot be taken, the beast stays
        // unchanged and nothing is saved.
        if (required != null && !consumeCatalyst(data, beast, required, preferredItemId)) {
            return false;
        }

        // Passes a bond value of 2 when the target matches the beast's care profile, else 0.
        int cosmeticBond = EvolutionQuest.branchFavored(targetBeastId, beast, data) ? 2 : 0;
        data.transformBeast(beast.id, targetBeastId, cosmeticBond);
        data.save();
        return true;
        } finally {
            evolving = false;
        }
    }

    /**
     * Takes one catalyst and reports success. With no preferred item, a matching held item is
     * taken off the beast first. Otherwise the preferred item is used if it matches and its
     * inventory count is positive; if not, the choice falls back to catalystItemFor. Held-item
     * paths add to dailyItemsUsed here, while inventory items are spent through useItem.
     */
    private static boolean consumeCatalyst(
            PlayerData data,
            Beast beast,
            String required,
            String preferred) {
        String held = data.heldItem(beast.id);
        if (preferred == null && held != null && EvolutionQuest.itemMatches(beast, held, required)) {
            data.beastHeldItems.remove(beast.id);
            data.dailyItemsUsed++;
            return true;
        }
        String chosen = preferred;
        if (chosen == null
                || !EvolutionQuest.itemMatches(beast, chosen, required)
                || data.inventory.getOrDefault(chosen, 0) <= 0) {
            chosen = EvolutionQuest.catalystItemFor(beast, data, required);
            if (chosen != null && chosen.equals(held)) {
                // The fallback catalyst is the held item, so it is taken off the beast.
                data.beastHeldItems.remove(beast.id);
                data.dailyItemsUsed++;
                return true;
            }
        }
        // Matching is checked again because catalystItemFor returns the required id itself when
        // nothing usable is owned; useItem then decides whether that id can be spent.
        return chosen != null && EvolutionQuest.itemMatches(beast, chosen, required) && data.useItem(chosen);
    }

    /** Maps both specific branch items and the king-stone family onto the matching branch target. */
    public static boolean tryEvolutionWithItem(BeastsGame game, Beast beast, String itemId) {
        if (beast == null || itemId == null || beast.evolution == null || beast.evolution.next == null) {
            return false;
        }
        // The first eligible route is used unless a favored branch also accepts the item.
        String best = null;
        for (String target : beast.evolution.next) {
            String required = EvolutionQuest.requiredItem(beast, target);
            if (required == null || !EvolutionQuest.itemMatches(beast, itemId, required)) {
                continue;
            }
            if (!EvolutionQuest.readyFor(beast, game.playerData, target)
                    || !ResourceLoader.beasts.containsKey(target)) {
                continue;
            }
            // Best is reassigned for every favored target, so when several favored branches accept
            // the item, the last of them in next wins.
            if (best == null
                    || EvolutionQuest.branchFavored(target, beast, game.playerData)) {
                best = target;
            }
        }
        // The offered item is passed as the preferred item, so consumeCatalyst tries it before any
        // other owned catalyst.
        return best != null && evolveTo(game, beast, best, itemId);
    }
}
