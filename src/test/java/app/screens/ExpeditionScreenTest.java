/*
 * Tests the expedition screen on a step platform whose step count the test sets by hand. It covers
 * starting a route, finishing it by steps and claiming the report, aborting, and abandoning or
 * tracking a lead. Each test opens a fresh screen with null as its second argument. click presses
 * the first button whose text is the upper-cased string.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.ExpeditionCatalog;
import at.solmerel.bytebeasts.model.ExpeditionDefinition;
import at.solmerel.bytebeasts.model.PlayerData;

import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class ExpeditionScreenTest {
    /**
     * The game is started on this platform, so assigning platform.steps is how each test advances
     * the walk.
     */
    private final ItemsTestGame.StepPlatform platform = new ItemsTestGame.StepPlatform();
    private BeastsGame game;
    private PlayerData data;

    @BeforeEach
    void setUp() {
        game = ItemsTestGame.start(platform);
        data = game.playerData;
        game.setScreen(new ExpeditionScreen(game, null));
    }

    private ExpeditionScreen screen() {
        return (ExpeditionScreen) game.getScreen();
    }

    private void click(String key) {
        String text = Strings.upper(Strings.get(key));
        // get(0) takes the first match in stage order, so a label that appears on two buttons
        // presses the earlier one.
        GdxTestHost.click(GdxTestHost.findAll(screen().stage, TextButton.class, b -> text.contentEquals(b.getText())).get(0));
    }

    @Test
    void anExpeditionCompletesByStepsAndPaysOnClaim() {
        // Start begins the first catalog route, and keep walking stays disabled while it runs.
        ExpeditionDefinition route = ExpeditionCatalog.ROUTES.get(0);
        click("world.exp.start");
        assertEquals(route.id, data.activeExpedition().id);
        TextButton walking = GdxTestHost.button(screen().stage, Strings.upper(Strings.get("world.exp.keepWalking")));
        assertTrue(walking.isDisabled());

        // Setting steps to the route's target and calling update once lets the screen read the
        // count and complete the expedition.
        platform.steps = route.targetSteps;
        screen().update(1f);
        assertTrue(data.expeditionComplete());
        // The balance before claiming, so the claim must add exactly outcome.bytes both in memory
        // and in the reloaded save.
        int bytes = data.bytes;
        click("world.exp.openReport");

        assertNotNull(screen().outcome);
        assertFalse(data.hasActiveExpedition());
        assertEquals(bytes + screen().outcome.bytes, data.bytes);
        assertEquals(bytes + screen().outcome.bytes, PlayerData.load().bytes);

        click("world.exp.backHome");
        GdxTestHost.runPosted();
        assertInstanceOf(HomeScreen.class, game.getScreen());
    }

    @Test
    void abortEndsTheRunningExpedition() {
        click("world.exp.start");
        click("world.exp.abort");

        assertFalse(data.hasActiveExpedition());
        assertNotNull(GdxTestHost.findAll(screen().stage, TextButton.class,
                b -> Strings.upper(Strings.get("world.exp.start")).contentEquals(b.getText())).get(0));
    }

    @Test
    void aLeadCanBeAbandonedOrTracked() {
        String traced = data.currentBeast.id;
        // A lead here is a beast id, a rift type and a creation time. The screen is built again
        // afterwards so it offers the lead buttons.
        data.pendingExpeditionTraceBeastId = traced;
        data.pendingExpeditionTraceRiftType = "FLORA";
        data.pendingExpeditionTraceCreatedAt = System.currentTimeMillis();
        game.setScreen(new ExpeditionScreen(game, null));
        click("world.exp.lead.abandon");
        assertFalse(data.hasExpeditionLead());

        // Abandoning cleared the lead, so it is set again before tracking. Tracking sets a tracked
        // rift and opens the hunt.
        data.pendingExpeditionTraceBeastId = traced;
        data.pendingExpeditionTraceCreatedAt = System.currentTimeMillis();
        game.setScreen(new ExpeditionScreen(game, null));
        click("world.exp.lead.track");

        assertNotNull(data.trackedRift);
        assertInstanceOf(HuntScreen.class, game.getScreen());
    }
}
