/*
 * Plays the rift scan from search lock to ritual to reveal, then enters battle from the reveal
 * screen. lockedScan sets the room rift's definition, which decides the ritual, and moves the
 * slider onto the seed-derived peak so the lock button enables. Frequency and sigil rituals are
 * then completed through their buttons.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.world.RitualEngine;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class RiftScanScreenTest {
    private BeastsGame game;

    @BeforeEach
    void setUp() {
        game = RiftTestGame.start();
    }

    /** Opens the scan of the room rift, given the named rift definition, and locks its search. */
    private RiftScanScreen lockedScan(String riftId) {
        RiftEncounter rift = game.worldService.roomRift(game.playerData);
        rift.setDefinition(ResourceLoader.rifts.get(riftId));
        RiftScanScreen scan = new RiftScanScreen(game, rift, false);
        game.setScreen(scan);
        TextButton lock = GdxTestHost.button(scan.stage, Strings.upper(Strings.get("world.scan.lock")));
        Slider slider = GdxTestHost.findAll(scan.stage, Slider.class, s -> true).get(0);
        // A value of 0.9 lies past any peak this formula can give, so the lock button stays
        // disabled.
        slider.setValue(0.9f);
        assertTrue(lock.isDisabled());
        // The signal peaks at a spot taken from the rift's seed.
        slider.setValue(0.14f + Math.abs(rift.seed % 710L) / 1000f);
        GdxTestHost.click(lock);
        // Plays the lock transition until the ritual is active.
        RiftTestGame.play(game, 0.6f);
        return scan;
    }

    @Test
    void theSearchLocksAndTheFrequencyRitualCompletesOnItsThirdCatch() {
        RiftScanScreen scan = lockedScan("moss_signal");
        TextButton catchButton = GdxTestHost.button(scan.stage, Strings.upper(Strings.get("world.ritual.freq.catch")));
        RitualEngine.FrequencyRitual ritual = scan.ritual;
        for (int hit = 1; hit <= RitualEngine.FrequencyRitual.HITS_REQUIRED; hit++) {
            assertFalse(scan.completed);
            while (!ritual.inZone()) scan.update(0.01f);
            RiftTestGame.tap(catchButton);
            assertEquals(hit, ritual.hits());
        }
        // After the last required hit the catch button is disabled; half a second then moves the
        // game to the reveal.
        assertTrue(catchButton.isDisabled());
        RiftTestGame.play(game, 0.5f);

        RiftRevealScreen reveal = (RiftRevealScreen) game.getScreen();
        assertSame(scan.encounter, reveal.encounter);
        // The revealed beast is the one the world service gives for this encounter.
        assertEquals(game.worldService.beastFor(scan.encounter).id, reveal.beast.id);
    }

    @Test
    void theSigilRitualRestartsOnAWrongNodeAndCompletesInCodeOrder() {
        RiftScanScreen scan = lockedScan("static_spark");
        int[] code = RitualEngine.sigil(scan.encounter.seed);
        // For a first node from 1 to 4 this gives the next node round, e.g. 4 gives 1, so it is
        // never the right first node.
        int wrong = code[0] % 4 + 1;
        RiftTestGame.tap(GdxTestHost.button(scan.stage, String.valueOf(wrong)));
        // A wrong node shows the broke message exactly once.
        assertEquals(1, GdxTestHost.findAll(scan.stage, Label.class,
                l -> Strings.get("world.ritual.sigil.broke").contentEquals(l.getText())).size());

        // After the break the full code is entered from its start; the screen stays on the scan
        // until the last node.
        for (int node : code) {
            assertInstanceOf(RiftScanScreen.class, game.getScreen());
            RiftTestGame.tap(GdxTestHost.button(scan.stage, String.valueOf(node)));
        }
        assertInstanceOf(RiftRevealScreen.class, game.getScreen());
    }

    @Test
    void theRevealEntersTheBattleWithTheRevealedBeast() {
        RiftEncounter rift = game.worldService.roomRift(game.playerData);
        RiftRevealScreen reveal = new RiftRevealScreen(game, rift, ResourceLoader.beasts.get("emberkit"));
        game.setScreen(reveal);
        TextButton enter = GdxTestHost.button(reveal.stage, Strings.upper(Strings.get("world.reveal.enter")));
        // The enter button starts disabled and becomes usable only after 1.3 seconds of reveal
        // animation.
        assertTrue(enter.isDisabled());
        RiftTestGame.play(game, 1.3f);
        GdxTestHost.click(enter);
        // The enter click's screen change needs a short play before the battle screen is current.
        RiftTestGame.play(game, 0.3f);

        RiftBattleScreen battle = (RiftBattleScreen) game.getScreen();
        assertSame(reveal.beast, battle.wildBeast);
        assertEquals(rift.id(), battle.rift.id());
    }
}
