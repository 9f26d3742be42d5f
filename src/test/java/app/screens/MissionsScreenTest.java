/*
 * Checks that a complete daily mission pays its reward once when claimed. The platform's step
 * count is set to the steps mission's target, the claim button is clicked, and the claim task is
 * then run again to show that it pays nothing more, in memory and in the save.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.DailyMissions;
import at.solmerel.bytebeasts.model.PlayerData;

import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class MissionsScreenTest {

    @Test
    void claimingACompleteMissionPaysOnceWithAToast() {
        ItemsTestGame.StepPlatform platform = new ItemsTestGame.StepPlatform();
        // Enough for the daily steps mission only.
        platform.steps = DailyMissions.byId("steps").target;
        BeastsGame game = ItemsTestGame.start(platform);
        PlayerData data = game.playerData;
        int bytes = data.bytes;
        MissionsScreen screen = new MissionsScreen(game);
        game.setScreen(screen);

        // Only the steps mission is complete, so this is the one claim button found.
        TextButton claim = GdxTestHost.button(screen.stage, Strings.upper(Strings.get("common.claim")));
        GdxTestHost.click(claim);

        int reward = DailyMissions.byId("steps").reward;
        assertEquals(bytes + reward, data.bytes);
        assertEquals(Strings.format("meta.missions.claimed_toast", MissionsScreen.rewardText(reward, null)),
                ItemsTestGame.toast(screen.stage));
        // The claimed flag is what keeps a second run of the claim task from paying.
        assertTrue(data.claimedMissions.get("steps"));

        // The claim task again (as a second tap on the old button would run it) pays nothing.
        new UiTask(screen, data, DailyMissions.byId("steps"), 2).run();
        assertEquals(bytes + reward, data.bytes);
        // The saved bytes also show a single payment.
        assertEquals(bytes + reward, PlayerData.load().bytes);
    }
}
