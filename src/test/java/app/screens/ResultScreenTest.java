/*
 * Checks that the result screen shows each line of a battle reward and that its home button goes
 * back to the home screen. The reward is filled in by hand, so the expected lines are built from
 * the same keys and values without playing a battle.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.world.RiftEncounter;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class ResultScreenTest {
    @Test
    void theResultShowsWhatTheBattlePaidThenGoesHome() {
        BeastsGame game = RiftTestGame.start();
        RiftEncounter rift = game.worldService.roomRift(game.playerData);
        Beast wild = ResourceLoader.beasts.get("emberkit");
        // Each field set here should produce one line, such as 12 bytes or a bond bonus of 2.
        ResultScreen.RewardResult paid = new ResultScreen.RewardResult();
        paid.outcome = ResultScreen.BattleOutcomeKind.BOUND;
        paid.riftCompleted = true;
        paid.rewardBytes = 12;
        // Both XP fields are 20, so the XP line reads 20.
        paid.rewardXp = paid.displayXp = 20;
        paid.rewardItem = "healing_berry";
        paid.rewardItemCount = 1;
        paid.bondBonus = 2;
        paid.beastName = "Sproutling";
        paid.levelBefore = 1;
        paid.levelAfter = 2;
        paid.rankBefore = 1;
        paid.rankAfter = 2;
        paid.beastBound = true;
        paid.boundLevel = 3;
        paid.evolutionReady = true;
        ResultScreen result = new ResultScreen(game, rift, wild, paid);
        game.setScreen(result);

        // The texts of every label on the stage, checked below for each expected line.
        List<String> shown = GdxTestHost.findAll(result.stage, Label.class, l -> true).stream()
                .map(l -> l.getText().toString()).collect(Collectors.toList());
        for (String line : new String[]{
                Strings.format("battle.result.title.bound", wild.displayName),
                Strings.format("battle.result.bytes", 12),
                Strings.format("battle.result.xp", 20),
                Strings.format("battle.result.item", ResourceLoader.items.get("healing_berry").displayName, 1),
                Strings.format("battle.result.bond", "Sproutling", 2),
                Strings.format("battle.result.level_up", "Sproutling", 2),
                Strings.format("battle.result.rank_up", 2),
                Strings.format("battle.result.bound_new", wild.displayName, 3),
                Strings.format("battle.result.evolution_ready", "Sproutling")}) {
            // The line is passed as the message, so a failure names the missing text.
            assertTrue(shown.contains(line), line);
        }

        GdxTestHost.click(GdxTestHost.button(result.stage, Strings.upper(Strings.get("battle.result.home"))));
        // The home click posts the screen change, so it runs before the check.
        GdxTestHost.runPosted();
        assertInstanceOf(HomeScreen.class, game.getScreen());
    }
}
