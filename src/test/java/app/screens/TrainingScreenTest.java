/*
 * Checks that each training session on TrainingScreen spends 20 energy, is refused once too little
 * is left, and that energy regenerated while the game was away is added before a session's cost.
 * The game starts with sproutling as companion, and GameClock is pointed at a fixed time where
 * regeneration matters.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.GameClock;
import at.solmerel.bytebeasts.model.PlayerData;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class TrainingScreenTest {
    @Test
    void trainingSpendsEnergyAndIsRefusedWhenSpent() {
        BeastsGame game = BeastsTestGame.start("sproutling");
        PlayerData data = game.playerData;
        String id = data.currentBeast.id;
        // The third value, 50, is the stamina the checks below count down from.
        data.setNeeds(id, 80, 80, 50);
        TrainingScreen screen = BeastsTestGame.open(game, new TrainingScreen(game));

        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.get("battle.train.start")));
        // 50 minus one session's 20 leaves 30.
        assertEquals(30, data.companionStamina(id));
        // Either experience rose or a level-up took it back, so both outcomes pass.
        assertTrue(data.beastExperience(id) > 0 || data.beastLevel(id) > 1);
        GdxTestHost.click(screen.trainButton);
        // 30 minus 20 leaves 10, below the cost of another session, so the button is disabled.
        assertEquals(10, data.companionStamina(id));
        assertTrue(screen.trainButton.isDisabled());

        // A click on the disabled button changes nothing and only shows the no-energy message.
        GdxTestHost.click(screen.trainButton);
        assertEquals(10, data.companionStamina(id));
        assertEquals(Strings.get("battle.train.no_energy"), screen.statusLabel.getText().toString());
    }

    /** Energy regenerated since its anchor is settled before the cost, so a session always costs 20. */
    @Test
    void trainingCostsItsEnergyAfterHoursOfRegeneration() {
        BeastsGame game = BeastsTestGame.start("sproutling");
        PlayerData data = game.playerData;
        String id = data.currentBeast.id;
        long now = System.currentTimeMillis();
        // The needs are set with the clock five hours back, so their anchor lies five hours before
        // now.
        GameClock.setSource(() -> now - 5 * 60 * 60 * 1000L);
        data.setNeeds(id, 80, 80, 50);
        GameClock.setSource(() -> now);
        try {
            TrainingScreen screen = BeastsTestGame.open(game, new TrainingScreen(game));
            // The 50 set at the anchor has regenerated to 70 by the time the screen reads it.
            assertEquals("70%", screen.energyLabel.getText().toString());

            GdxTestHost.click(screen.trainButton);
            // 70 minus 20 leaves 50, shown, held in PlayerData and saved.
            assertEquals("50%", screen.energyLabel.getText().toString());
            assertEquals(50, data.companionStamina(id));
            assertEquals(50, PlayerData.load().companionStamina(id));
        } finally {
            // A null source returns GameClock to its default so later tests see real time.
            GameClock.setSource(null);
        }
    }
}
