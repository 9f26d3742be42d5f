/*
 * Checks EvolutionManager against a BeastsGame that gets fresh PlayerData in each test. companion
 * sets up an owned current beast at a chosen level, with bond 6 and care hearts 8, and evolution
 * is then tried by level and by item. A successful evolution replaces the owned id with the
 * evolved id, makes the evolved beast current and carries the level over.
 */
package at.solmerel.bytebeasts.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;

class EvolutionManagerTest {

    private BeastsGame game;

    @BeforeEach
    void setUp() {
        GdxTestHost.start();
        ResourceLoader.loadAll();
        game = new BeastsGame();
        game.playerData = new PlayerData();
    }

    /** Owns the beast with the bond and care its stage asks for, at the given level. */
    private Beast companion(String id, int level) {
        PlayerData data = game.playerData;
        data.addHatchedBeast(id);
        data.currentBeast = ResourceLoader.beasts.get(id);
        // Level, bond and care hearts are per-beast maps keyed by beast id.
        data.beastLevels.put(id, level);
        data.beastBond.put(id, 6);
        data.beastCareHearts.put(id, 8);
        return data.currentBeast;
    }

    @Test
    void levelEvolutionMovesTheBeastOn() {
        Beast sproutling = companion("sproutling", 15);
        // Level 15 is one short for sproutling; the same beast evolves once its level is set to
        // 16.
        assertFalse(EvolutionManager.canEvolve(game, sproutling));
        assertFalse(EvolutionManager.evolvePreferred(game, sproutling));

        game.playerData.beastLevels.put("sproutling", 16);
        assertTrue(EvolutionManager.evolvePreferred(game, sproutling));
        assertEquals("thornback", game.playerData.currentBeast.id);
        assertTrue(game.playerData.ownedBeasts.contains("thornback"));
        assertFalse(game.playerData.ownedBeasts.contains("sproutling"));
        assertEquals(16, game.playerData.beastLevel("thornback"));
    }

    @Test
    void itemEvolutionNeedsAndUsesItsItem() {
        Beast emberkit = companion("emberkit", 16);
        // Level 16 alone does not evolve emberkit, so it stays owned until the stone is used.
        assertFalse(EvolutionManager.evolvePreferred(game, emberkit));
        assertTrue(game.playerData.ownedBeasts.contains("emberkit"));

        game.playerData.addItem("evolution_stone", 1);
        assertTrue(EvolutionManager.tryEvolutionWithItem(game, "evolution_stone"));
        assertEquals("cindermaw", game.playerData.currentBeast.id);
        // The stone is used up; getOrDefault covers the entry being removed rather than set to
        // zero.
        assertEquals(0, game.playerData.inventory.getOrDefault("evolution_stone", 0));
    }
}
