/*
 * Exercises PlayerData saving and loading, hatching, care, training and rebinding against
 * GdxTestHost's local files and the loaded resources. GameClock is reset to its default source
 * before each test. The rebinding test sets it to fixed times to move days forward. withCompanion
 * builds a player who owns one beast as the current beast; the care and training tests start from
 * it.
 */
package at.solmerel.bytebeasts.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.solmerel.bytebeasts.model.PlayerData.CareAction;
import at.solmerel.bytebeasts.model.PlayerData.CareResult;

import com.badlogic.gdx.Gdx;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;

class PlayerDataTest {

    @BeforeEach
    void setUp() {
        GdxTestHost.start();
        // Null restores the default clock, undoing any fixed time an earlier test left behind.
        GameClock.setSource(null);
        ResourceLoader.loadAll();
    }

    private static PlayerData withCompanion(String id) {
        PlayerData data = new PlayerData();
        data.addHatchedBeast(id);
        data.currentBeast = ResourceLoader.beasts.get(id);
        return data;
    }

    @Test
    void saveLoadsBack() {
        PlayerData data = withCompanion("sproutling");
        data.addItem("healing_berry", 3);
        data.save();
        PlayerData loaded = PlayerData.load();
        assertFalse(loaded.loadFailed());
        assertEquals("sproutling", loaded.currentBeast.id);
        assertTrue(loaded.ownedBeasts.contains("sproutling"));
        assertEquals(3, loaded.inventory.get("healing_berry"));
    }

    @Test
    void corruptSaveFallsBackToBackup() {
        // The first save holds one berry and the second holds two; once the main file is cut
        // short, load must return 1, the count from the earlier save.
        PlayerData data = new PlayerData();
        data.addItem("healing_berry", 1);
        data.save();
        data.addItem("healing_berry", 1);
        data.save();
        // Truncated JSON, so the main save cannot be parsed.
        Gdx.files.local("savegame.json").writeString("{\"inventory\":", false);
        assertEquals(1, PlayerData.load().inventory.get("healing_berry"));
    }

    /** With no readable save the game starts fresh, keeps a copy of the bad file and never overwrites it. */
    @Test
    void unreadableSaveIsKept() {
        // This test writes no save first, so only the broken file exists.
        Gdx.files.local("savegame.json").writeString("{\"inventory\":", false);
        PlayerData fresh = PlayerData.load();
        assertTrue(fresh.loadFailed());
        fresh.save();
        // Saving after a failed load leaves the broken file as it was.
        assertEquals("{\"inventory\":", Gdx.files.local("savegame.json").readString());
        // Exactly one copy whose name starts with savegame.corrupt- must sit in the local folder.
        assertEquals(1, GdxTestHost.localDir().list((dir, name) -> name.startsWith("savegame.corrupt-")).length);
    }

    @Test
    void hatchingFollowsUnlockRules() {
        PlayerData data = new PlayerData();
        Egg free = ResourceLoader.eggs.get("green_seed");
        Egg locked = ResourceLoader.eggs.get("spark_seed");
        assertTrue(data.seedHatchable(free));
        assertFalse(data.seedHatchable(locked));
        // Three stabilized rifts unlock the locked seed.
        data.riftsStabilized = 3;
        assertTrue(data.seedHatchable(locked));

        assertEquals("sproutling", free.toBeast().id);
        assertTrue(data.addHatchedBeast("sproutling"));
        // Once its beast is owned, a seed can no longer be hatched, and adding the same beast
        // again is refused.
        assertFalse(data.seedHatchable(free));
        assertFalse(data.addHatchedBeast("sproutling"));
        // Hatching does not count toward bound beasts.
        assertEquals(0, data.beastsBound);
    }

    @Test
    void feedingNeedsFoodAndStopsWhenFull() {
        PlayerData data = withCompanion("sproutling");
        Beast beast = data.currentBeast;
        // With an empty inventory, feeding fails with the no_food code.
        assertEquals("no_food", data.care(beast, CareAction.FEED).code);
        data.grantStarterPack();
        int berries = data.inventory.get("healing_berry");
        CareResult fed = data.care(beast, CareAction.FEED);
        assertTrue(fed.success);
        assertTrue(fed.fullnessDelta > 0);
        assertEquals(berries - 1, data.inventory.get("healing_berry"));
        // One berry takes hunger to 100, so the next feed reports full and spends nothing.
        assertEquals(100, data.companionHunger(beast.id));
        assertEquals("full", data.care(beast, CareAction.FEED).code);
        assertEquals(berries - 1, data.inventory.get("healing_berry"));
    }

    /** Bond is paid for five actions a day; play needs energy; rest has a cooldown. */
    @Test
    void careRules() {
        PlayerData data = withCompanion("sproutling");
        Beast beast = data.currentBeast;
        // Each of the daily hearts adds bond; the next pet still succeeds but is capped and adds
        // none.
        for (int i = 0; i < PlayerData.DAILY_CARE_HEARTS; i++) {
            assertTrue(data.care(beast, CareAction.PET).bondGain > 0);
        }
        int bond = data.companionBond(beast.id);
        CareResult capped = data.care(beast, CareAction.PET);
        assertTrue(capped.success && capped.heartsCapped);
        assertEquals(bond, data.companionBond(beast.id));

        // One below the play cost makes play fail as tired.
        data.beastStamina.put(beast.id, PlayerData.PLAY_ENERGY_COST - 1);
        assertEquals("tired", data.care(beast, CareAction.PLAY).code);
        assertTrue(data.care(beast, CareAction.REST).success);
        // A second rest right after the first hits the cooldown.
        assertEquals("rest_cooldown", data.care(beast, CareAction.REST).code);
    }

    @Test
    void trainingSpendsEnergyAndIsRefusedWhenSpent() {
        // A player with no companion fails with none.
        assertEquals("none", new PlayerData().trainCompanion().failure);
        PlayerData data = withCompanion("sproutling");
        String id = data.currentBeast.id;
        PlayerData.TrainingResult first = data.trainCompanion();
        assertTrue(first.ok());
        assertEquals(first.xp, data.beastExperience(id));
        // Stamina starts at 100, and one session costs TRAINING_ENERGY_COST.
        assertEquals(100 - PlayerData.TRAINING_ENERGY_COST, data.companionStamina(id));

        data.beastStamina.put(id, PlayerData.TRAINING_ENERGY_COST - 1);
        assertEquals("energy", data.trainCompanion().failure);
        // Refilled to 100 so that the daily limit, not energy, is what ends the loop.
        data.beastStamina.put(id, 100);
        while (data.trainingsLeftToday() > 0) assertTrue(data.trainCompanion().ok());
        assertEquals("limit", data.trainCompanion().failure);
    }

    /** The earlier form of an evolved companion, bound again in the wild, starts with fresh needs. */
    @Test
    void rebindingAnEvolvedAwayFormStartsWithFreshNeeds() {
        long now = System.currentTimeMillis();
        try {
            // Needs are set three days in the past and the clock then moves to now, so a kept
            // sproutling record would show three days of change.
            GameClock.setSource(() -> now - 3 * 24 * 60 * 60 * 1000L);
            PlayerData data = withCompanion("sproutling");
            data.setNeeds("sproutling", 90, 90, 90);
            GameClock.setSource(() -> now);
            data.transformBeast("sproutling", "thornback", 0);
            // Binding the earlier form again is accepted even though that id was evolved away.
            assertTrue(data.bindWildBeast("sproutling", 3));

            // A player who never owned sproutling gives the baseline needs to compare against.
            PlayerData fresh = new PlayerData();
            fresh.bindWildBeast("sproutling", 3);
            assertEquals(fresh.companionHunger("sproutling"), data.companionHunger("sproutling"));
            assertEquals(fresh.companionFun("sproutling"), data.companionFun("sproutling"));
        } finally {
            // The clock source is static, so it is reset even when an assertion fails.
            GameClock.setSource(null);
        }
    }
}
