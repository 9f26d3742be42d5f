/*
 * Checks BattleEngine turns between a sproutling and a wild emberkit loaded by ResourceLoader. A
 * move costs stamina, damages the wild beast and advances the round, while refused actions leave
 * the round unchanged. Deterministic seeds are switched on before each engine is built and off
 * after each test, because the flag is static and would otherwise leak into other tests.
 */
package at.solmerel.bytebeasts.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.solmerel.bytebeasts.battle.BattleEngine.Outcome;
import at.solmerel.bytebeasts.battle.BattleEngine.TurnResult;
import at.solmerel.bytebeasts.model.ResourceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;

class BattleEngineTest {

    private BattleEngine engine;

    @BeforeEach
    void setUp() {
        GdxTestHost.start();
        ResourceLoader.loadAll();
        BattleEngine.deterministicSeeds = true;
        engine = new BattleEngine(ResourceLoader.beasts.get("sproutling"), ResourceLoader.beasts.get("emberkit"),
                null, 1, 100);
    }

    @AfterEach
    void tearDown() {
        BattleEngine.deterministicSeeds = false;
    }

    @Test
    void aMoveSpendsSpAndHitsTheWildBeast() {
        int sp = engine.stamina();
        MoveDefinition move = engine.moves().get(0);
        TurnResult turn = engine.useMove(0);
        assertFalse(turn.rejected);
        assertEquals(move, turn.move);
        assertTrue(turn.wildDamage > 0);
        assertTrue(engine.wildHp() < engine.wildMaxHp());
        // Stamina after one round is start minus cost plus one round of regeneration; for example,
        // 50 SP, a 10 SP move and a regeneration of 5 give 45.
        assertEquals(sp - move.staminaCost + BattleEngine.SP_REGEN_PER_ROUND, engine.stamina());
        assertEquals(2, engine.round());
    }

    /** Refused actions pass no turn: unknown move, too little SP, binding a strong beast, acting after the end. */
    @Test
    void refusedActionsPassNoTurn() {
        // An index equal to the move count is one past the last move.
        assertTrue(engine.useMove(engine.moves().size()).rejected);
        assertTrue(engine.bind().rejected);
        assertEquals(1, engine.round());

        // Picks the move with the highest stamina cost; on a tie the earlier index is kept.
        int dearest = 0;
        for (int i = 1; i < engine.moves().size(); i++) {
            if (engine.moves().get(i).staminaCost > engine.moves().get(dearest).staminaCost) dearest = i;
        }
        boolean refusedForSp = false;
        // Uses the dearest move until the battle ends; the 200-turn cap guards against a loop that
        // never finishes, and focus() is used whenever that move is refused for lack of SP.
        for (int turns = 0; engine.outcome() == Outcome.ACTIVE && turns < 200; turns++) {
            int round = engine.round();
            if (engine.useMove(dearest).rejected) {
                assertTrue(engine.stamina() < engine.moves().get(dearest).staminaCost);
                assertEquals(round, engine.round());
                refusedForSp = true;
                engine.focus();
            }
        }
        assertTrue(refusedForSp);
        assertNotEquals(Outcome.ACTIVE, engine.outcome());
        // Once the battle is over, even the first move is refused.
        assertTrue(engine.useMove(0).rejected);
    }
}
