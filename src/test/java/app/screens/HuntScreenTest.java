/*
 * Tests that the hunt screen lists every field signal, lets the player track a different one, and
 * scans the tracked one. The world clock is static and shared, so each test pins it to a fixed
 * instant and puts the saved clock back afterwards. With that instant, the listed signals and the
 * first tracked encounter come out the same on every run.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.world.WorldService;

import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.function.LongSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class HuntScreenTest {
    /**
     * Keeps the clock found at construction, so that restoreTheClock can undo the fixed clock and
     * no later test sees the pinned time.
     */
    private final LongSupplier clock = WorldService.clock;

    @BeforeEach
    void fixTheClock() {
        // A fixed time window, in which the desktop stand-in's spot has two field signals.
        WorldService.clock = () -> 1_765_900_000_000L;
    }

    @AfterEach
    void restoreTheClock() {
        WorldService.clock = clock;
    }

    @Test
    void theHuntListsSignalsTracksOneAndScansIt() {
        BeastsGame game = RiftTestGame.start();
        game.showLevelSelect();
        HuntScreen hunt = (HuntScreen) game.getScreen();
        RiftEncounter first = hunt.trackedEncounter;
        assertNotNull(first);

        // Clicks the button whose RiftButtonListener has action 1; after it, the stage holds one
        // track or tracking button for each signal, as the next assertion counts.
        GdxTestHost.click(RiftTestGame.withListener(hunt.stage, RiftButtonListener.class, l -> l.action == 1));
        String track = Strings.upper(Strings.get("world.signals.track"));
        String tracking = Strings.upper(Strings.get("world.signals.tracking"));
        assertEquals(hunt.signals.size(), GdxTestHost.findAll(hunt.stage, TextButton.class,
                b -> track.contentEquals(b.getText()) || tracking.contentEquals(b.getText())).size());
        // A button still reading track belongs to a signal other than the tracked one, so clicking
        // it must change trackedEncounter, store it in the player data and close the overlay.
        GdxTestHost.click(GdxTestHost.findAll(hunt.stage, TextButton.class, b -> track.contentEquals(b.getText())).get(0));

        RiftEncounter chosen = hunt.trackedEncounter;
        assertNotEquals(first.id(), chosen.id());
        assertEquals(chosen.id(), game.playerData.trackedRift().id());
        assertNull(hunt.signalsOverlay);

        GdxTestHost.click(hunt.scanButton);
        // The scan click posts the screen change, so the posted work must run before getScreen
        // returns the scan screen.
        GdxTestHost.runPosted();
        assertSame(chosen, ((RiftScanScreen) game.getScreen()).encounter);
    }
}
