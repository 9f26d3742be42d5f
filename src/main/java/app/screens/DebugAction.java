/*
 * Runs one debug tool chosen by an integer id given at construction. run switches on that id and
 * works on the shared player data reached through the panel's game. Most branches change
 * playerData and call save, then report through the panel's status line or switch to another
 * screen. Ids 0, 1 and any unlisted id go to the panel's startMajorRift with differing arguments.
 * Ids 5 and 6 both end in the panel's maxCompanion.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ExpeditionCatalog;
import at.solmerel.bytebeasts.model.ExpeditionDefinition;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.world.RiftEncounter;

import app.context.BeastsGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Fuehrt die Debug-Aktion mit der uebergebenen Id aus.
 */
public final class DebugAction implements Runnable {
    /**
     * Ids 0 and 1 have no named constant. Any id outside 0 to 9 takes the default branch.
     */
    static final int PROBE_FINISH_SIGNAL_WALK = 2;
    static final int PROBE_EXPEDITION_TRACE = 3;
    static final int PROBE_CLEAR_RIFT_COMPLETIONS = 4;
    static final int PROBE_EVERYTHING = 5;
    static final int PROBE_MAX_COMPANION = 6;
    static final int PROBE_REROLL_PERSONALITY = 7;
    static final int PROBE_RESET_CURRENT_RIFT = 8;
    static final int PROBE_REPEAT_ROOM_RIFT = 9;

    /**
     * The panel supplies the game, the status line and the shared rift and companion helpers.
     */
    public final DebugToolsPanel screen;
    /**
     * The tool id matched by run's switch; it is fixed for the life of the instance.
     */
    public final int action;

    public DebugAction(DebugToolsPanel screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                screen.startMajorRift(2, 1f, true);
                break;
            case 1:
                screen.startMajorRift(3, 0.1f, true);
                break;
            case PROBE_FINISH_SIGNAL_WALK: {
                BeastsGame game = screen.game;
                Beast active = game.playerData.currentBeast;
                if (active == null) {
                    screen.setStatus("No active companion for a signal walk.");
                    break;
                }
                // If no expedition is running, the first catalog route is started with the active
                // companion, so the step offset below has a target.
                ExpeditionDefinition expedition = game.playerData.activeExpedition();
                if (expedition == null) {
                    expedition = ExpeditionCatalog.ROUTES.get(0);
                    game.playerData.startExpedition(expedition.id, active.id);
                }
                // Startstand so setzen, dass das Schrittziel der Expedition bereits erreicht ist.
                game.playerData.activeExpeditionStartTotalSteps =
                    Math.max(0, game.playerData.totalSteps - expedition.targetSteps);
                // Example: totalSteps 12000 and targetSteps 5000 give a start of 7000, so exactly
                // 5000 steps count. With totalSteps 3000 the start is clamped to 0 and only 3000
                // count.
                game.playerData.save();
                game.setScreen(new ExpeditionScreen(game, null));
                break;
            }
            case PROBE_EXPEDITION_TRACE: {
                BeastsGame game = screen.game;
                Beast preferred = game.playerData.currentBeast;
                // Candidates are sorted by display name, lowercased with Locale.ROOT, so the order
                // does not depend on the device locale. The loop takes the first one that is not
                // the current companion. For example, beasts Alpha and Beta with current companion
                // Alpha yield Beta.
                List<Beast> candidates = new ArrayList<>(ResourceLoader.beasts.values());
                candidates.sort(Comparator.comparing(beast -> beast.displayName.toLowerCase(Locale.ROOT)));
                Beast target = null;
                for (Beast candidate : candidates) {
                    if (preferred != null && candidate.id.equals(preferred.id)) {
                        continue;
                    }
                    target = candidate;
                    break;
                }
                // target is null only when the catalog is empty or holds nothing but the current
                // companion.
                if (target == null) {
                    screen.setStatus("No Beast available for a debug trace.");
                    break;
                }
                // Without a current companion the trace uses "STATIC"; otherwise it uses that
                // companion's favorite rift type.
                String riftType = preferred == null ? "STATIC" : game.playerData.favoriteRiftType(preferred.id);
                game.playerData.pendingExpeditionTraceBeastId = target.id;
                game.playerData.pendingExpeditionTraceRiftType = riftType;
                // The pending trace fields and the per-beast trace counter are saved before the
                // encounter is built, so they persist even when expeditionTrace returns null.
                game.playerData.beastTraceCount.put(target.id, game.playerData.beastTraceCount.getOrDefault(target.id, 0) + 1);
                game.playerData.save();
                RiftEncounter encounter = game.worldService.expeditionTrace(target.id, riftType);
                if (encounter == null) {
                    screen.setStatus("Could not create an expedition trace.");
                    break;
                }
                // The returned encounter gets distance 0 and scan radius 999, and its completion
                // record is removed, before RiftScanScreen opens with it.
                encounter.distanceMeters = 0;
                encounter.scanRadiusMeters = 999;
                game.playerData.completedRiftEncounters.remove(encounter.id());
                game.playerData.save();
                game.setScreen(new RiftScanScreen(game, encounter, true));
                break;
            }
            case PROBE_CLEAR_RIFT_COMPLETIONS: {
                BeastsGame game = screen.game;
                // The count is taken before clear so the status can report how many records went.
                // "record" gets an "s" unless the count is 1.
                int cleared = game.playerData.completedRiftEncounters.size();
                game.playerData.completedRiftEncounters.clear();
                game.playerData.save();
                screen.setStatus("Cleared " + cleared + " Rift completion record" + (cleared == 1 ? "" : "s") + ".");
                break;
            }
            case PROBE_EVERYTHING: {
                BeastsGame game = screen.game;
                // Outside debug builds the branch ends here with no data change and no status
                // message.
                if (!game.worldService.platform().isDebugBuild()) {
                    break;
                }
                long now = System.currentTimeMillis();
                // Level, xp, bytes and onboarding stage are overwritten. The counters below use
                // Math.max, so a higher value is kept: a totalSteps of 300000 stays 300000, while
                // 1000 becomes 250000.
                game.playerData.level = 50;
                game.playerData.xp = 0;
                game.playerData.bytes = 99999;
                game.playerData.stepsToday = Math.max(game.playerData.stepsToday, 50_000);
                game.playerData.totalSteps = Math.max(game.playerData.totalSteps, 250_000);
                game.playerData.riftsDiscovered = Math.max(game.playerData.riftsDiscovered, 250);
                game.playerData.riftsStabilized = Math.max(game.playerData.riftsStabilized, 250);
                game.playerData.riftBattlesWon = Math.max(game.playerData.riftBattlesWon, 250);
                game.playerData.beastsBound = Math.max(game.playerData.beastsBound, ResourceLoader.beasts.size());
                game.playerData.dailyRifts = Math.max(game.playerData.dailyRifts, 25);
                game.playerData.dailyBinds = Math.max(game.playerData.dailyBinds, 25);
                game.playerData.dailyItemsUsed = Math.max(game.playerData.dailyItemsUsed, 25);
                game.playerData.dailyTrainings = Math.max(game.playerData.dailyTrainings, 25);
                game.playerData.weeklyRifts = Math.max(game.playerData.weeklyRifts, 100);
                game.playerData.weeklyBinds = Math.max(game.playerData.weeklyBinds, 100);
                game.playerData.weeklySteps = Math.max(game.playerData.weeklySteps, 100_000);
                game.playerData.onboardingStage = 7;
                game.playerData.permissionsIntroSeen = true;
                // Owned beasts, unlocked eggs and discovered rift types are replaced by every key
                // of the loaded catalogs.
                game.playerData.ownedBeasts.clear();
                game.playerData.ownedBeasts.addAll(ResourceLoader.beasts.keySet());
                game.playerData.unlockedEggs.clear();
                game.playerData.unlockedEggs.addAll(ResourceLoader.eggs.keySet());
                game.playerData.discoveredRiftTypes.clear();
                game.playerData.discoveredRiftTypes.addAll(ResourceLoader.rifts.keySet());
                List<Beast> beasts = new ArrayList<>(ResourceLoader.beasts.values());
                // Sorting by recruitOrder decides which beast becomes the current companion and
                // which beasts form the active team.
                beasts.sort(Comparator.comparing(beast -> beast.recruitOrder));
                for (Beast beast : beasts) {
                    game.playerData.beastLevels.put(beast.id, 50);
                    game.playerData.beastXp.put(beast.id, 0);
                    // putIfAbsent keeps earlier first-seen and first-bound timestamps; only beasts
                    // without one get the current time.
                    game.playerData.beastFirstSeenAt.putIfAbsent(beast.id, now);
                    game.playerData.beastFirstBoundAt.putIfAbsent(beast.id, now);
                    game.playerData.beastEncounterCount.put(beast.id, Math.max(12, game.playerData.beastEncounterCount.getOrDefault(beast.id, 0)));
                    game.playerData.beastBindCount.put(beast.id, Math.max(3, game.playerData.beastBindCount.getOrDefault(beast.id, 0)));
                    game.playerData.beastStepsTogether.put(beast.id, Math.max(9_000, game.playerData.beastStepsTogether.getOrDefault(beast.id, 0)));
                    game.playerData.beastBond.put(beast.id, Math.max(24, game.playerData.beastBond.getOrDefault(beast.id, 0)));
                    game.playerData.personalitySeed(beast.id);
                    // computeIfAbsent creates each per-beast set on first use. addAll into a set
                    // ignores values already recorded.
                    game.playerData.beastObservedRiftTypes.computeIfAbsent(beast.id, ignored -> new HashSet<>())
                        .addAll(Arrays.asList("AQUA", "EMBER", "FLORA", "MYSTIC", "STATIC"));
                    game.playerData.beastObservedDayparts.computeIfAbsent(beast.id, ignored -> new HashSet<>())
                        .addAll(Arrays.asList("MORNING", "DAY", "DUSK", "NIGHT"));
                    game.playerData.beastObservedBiomes.computeIfAbsent(beast.id, ignored -> new HashSet<>())
                        .addAll(Arrays.asList("URBAN", "FOREST", "WATER", "MEADOW", "STONE"));
                    game.playerData.beastObservedPhenomena.computeIfAbsent(beast.id, ignored -> new HashSet<>()).add("RIFT");
                }
                // The inventory is emptied, then each loaded item is set to 99.
                game.playerData.inventory.clear();
                for (Item item : ResourceLoader.items.values()) {
                    game.playerData.inventory.put(item.id, 99);
                }
                // An existing current companion is kept; otherwise the first beast by recruitOrder
                // takes the slot.
                if (game.playerData.currentBeast == null && !beasts.isEmpty()) {
                    game.playerData.currentBeast = beasts.get(0);
                }
                game.playerData.activeTeam.clear();
                // The team is rebuilt from the first three beasts, or from fewer when the catalog
                // holds fewer.
                for (int i = 0; i < Math.min(3, beasts.size()); i++) {
                    game.playerData.activeTeam.add(beasts.get(i).id);
                }
                // maxCompanion(false) runs before the single save at the end of this branch.
                screen.maxCompanion(false);
                game.playerData.save();
                screen.setStatus("Unlocked " + ResourceLoader.beasts.size() + " Beasts, " + ResourceLoader.eggs.size() + " Rift Seeds and all test inventory.");
                break;
            }
            case PROBE_MAX_COMPANION:
                screen.maxCompanion(true);
                break;
            case PROBE_REROLL_PERSONALITY: {
                BeastsGame game = screen.game;
                PlayerData playerData = game.playerData;
                Beast active = playerData.currentBeast;
                if (active == null) {
                    screen.setStatus("No active companion to reroll.");
                    break;
                }
                // After the reroll, the status reads the temperament, favorite care action and
                // favorite rift type back from playerData.
                playerData.rerollPersonality(active.id);
                game.playerData.save();
                screen.setStatus(active.displayName + " \u00b7 " + game.playerData.companionTemperament(active.id)
                    + " \u00b7 likes " + game.playerData.favoriteCareAction(active.id).name()
                    + " \u00b7 " + game.playerData.favoriteRiftType(active.id) + " affinity");
                break;
            }
            case PROBE_RESET_CURRENT_RIFT: {
                BeastsGame game = screen.game;
                // The room rift is looked up for the player's hunterRank. This branch only removes
                // its completion record, while the next one also opens RiftScanScreen with it,
                // passing false where the trace branch passes true.
                RiftEncounter current = game.worldService.roomRift(game.playerData.hunterRank());
                if (current == null) {
                    screen.setStatus("Room Rift unavailable.");
                    break;
                }
                game.playerData.completedRiftEncounters.remove(current.id());
                game.playerData.save();
                screen.setStatus("Current Room Rift reset. You can replay it now.");
                break;
            }
            case PROBE_REPEAT_ROOM_RIFT: {
                BeastsGame game = screen.game;
                RiftEncounter current = game.worldService.roomRift(game.playerData.hunterRank());
                if (current == null) {
                    screen.setStatus("Room Rift unavailable.");
                    break;
                }
                game.playerData.completedRiftEncounters.remove(current.id());
                game.playerData.save();
                game.setScreen(new RiftScanScreen(game, current, false));
                break;
            }
            default:
                screen.startMajorRift(1, 1f, false);
                break;
        }
    }
}
