/*
 * Plays rift battles against a fixed wild beast to check moves, long-press detail, focus, binding
 * with the timing panel, fleeing and reward payment. Battle rolls use deterministic seeds,
 * switched on before each test and off after it because the flag is static. Every battle opens on
 * the room rift with the moss_signal definition, plays its intro, and starts on the player's turn.
 * Time passes through RiftTestGame.play, which must run long enough for the turns and screen
 * changes that a test then reads.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.battle.BattleEngine;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.TimingIndicator;
import at.solmerel.bytebeasts.world.RiftEncounter;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class RiftBattleScreenTest {
    private BeastsGame game;
    private PlayerData data;
    private RiftEncounter rift;
    private Beast wild;

    @BeforeEach
    void setUp() {
        // Deterministic seeds make damage and bind rolls repeat, so the bind outcome and the
        // rewards are fixed.
        BattleEngine.deterministicSeeds = true;
        game = RiftTestGame.start();
        data = game.playerData;
        wild = ResourceLoader.beasts.get("emberkit");
        rift = game.worldService.roomRift(data);
        // All battles here use this rift definition, so the reward and bind chance stay the same
        // across tests.
        rift.setDefinition(ResourceLoader.rifts.get("moss_signal"));
    }

    @AfterEach
    void tearDown() {
        BattleEngine.deterministicSeeds = false;
    }

    /** Opens the battle and plays its intro; a weakened wild beast starts in the last phase at 10% integrity. */
    private RiftBattleScreen battle(boolean weakened) {
        if (weakened) {
            // A major rift with two phases, started in phase 2 at 0.1 integrity, begins in its
            // last phase at 10%.
            rift.majorRift = true;
            rift.majorPhaseCount = 2;
            rift.debugStartPhase = 2;
            rift.debugStartIntegrity = 0.1f;
        }
        RiftBattleScreen screen = new RiftBattleScreen(game, rift, wild);
        game.setScreen(screen);
        // One second of play covers the intro, after which the player must be able to act.
        RiftTestGame.play(game, 1f);
        assertTrue(screen.isPlayerTurn());
        return screen;
    }

    private static boolean shows(Actor root, String text) {
        // Searches the whole stage of the given actor, not only its children.
        return !GdxTestHost.findAll(root.getStage(), Label.class, l -> text.contentEquals(l.getText())).isEmpty();
    }

    @Test
    void aTappedMoveIsUsedAndAHeldOneShowsItsDetail() throws InterruptedException {
        RiftBattleScreen s = battle(false);
        RiftTestGame.tap(s.moveButtons[0]);
        assertFalse(s.isPlayerTurn());
        // Three seconds cover the player's move and the wild beast's reply, so the battle reaches
        // round 2.
        RiftTestGame.play(game, 3f);
        assertEquals(2, s.engine.round());
        assertTrue(s.engine.wildHp() < s.engine.wildMaxHp());
        assertTrue(s.isPlayerTurn());

        // Held past 430 ms: the detail opens and no turn passes.
        for (InputEvent.Type type : new InputEvent.Type[]{InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
            InputEvent event = new InputEvent();
            event.setType(type);
            s.moveButtons[1].fire(event);
            if (type == InputEvent.Type.touchDown) Thread.sleep(450);
        }
        assertNotNull(s.overlay);
        GdxTestHost.click(GdxTestHost.button(s.stage, Strings.get("battle.ui.back_to_battle")));
        assertNull(s.overlay);
        // Opening and closing the detail used no turn, so the round is still 2.
        assertEquals(2, s.engine.round());
    }

    @Test
    void focusAddsAStackAndRestoresSp() {
        RiftBattleScreen s = battle(false);
        RiftTestGame.tap(s.moveButtons[0]);
        RiftTestGame.play(game, 3f);
        // Values after one normal round, against which the focus turn is measured.
        int stacks = s.engine.focusStacks();
        int sp = s.engine.stamina();

        RiftTestGame.tap(s.focusButton);
        RiftTestGame.play(game, 3f);
        assertEquals(stacks + 1, s.engine.focusStacks());
        assertTrue(s.engine.stamina() > sp);
        // Two full turns have passed, so this is round 3.
        assertEquals(3, s.engine.round());
        assertTrue(shows(s.playerSpLabel, Strings.format("battle.ui.sp", s.engine.stamina(), s.engine.staminaMax())));
    }

    @Test
    void bindOpensOnlyInItsWindowAndRunsThroughTheTimingPanel() {
        // A full-health battle keeps bind disabled, while the weakened one starts inside the bind
        // window.
        assertTrue(battle(false).bindButton.isDisabled());
        RiftBattleScreen s = battle(true);
        assertFalse(s.bindButton.isDisabled());

        RiftTestGame.tap(s.bindButton);
        // A pending bind adds the timing panel to the stage and locks the focus button.
        assertNotNull(s.pendingPanel.getStage());
        assertTrue(s.focusButton.isDisabled());
        // Putting the indicator on its target before the tap gives a PERFECT grade; the label
        // shows the grade scale as Math.round(100 * scale) percent.
        s.timingIndicator.position = TimingIndicator.TARGET_POSITION;
        RiftTestGame.tap(s.timingIndicator);
        assertEquals(TimingIndicator.TimingGrade.PERFECT, s.timingIndicator.grade);
        assertEquals(Strings.format("battle.timing.perfect", Math.round(100f * TimingIndicator.gradeScale(TimingIndicator.TimingGrade.PERFECT))),
                s.timingValueLabel.getText().toString());
        RiftTestGame.play(game, 3f);

        // With deterministic seeds this rift's first perfect bind holds.
        ResultScreen result = (ResultScreen) game.getScreen();
        assertEquals(ResultScreen.BattleOutcomeKind.BOUND, result.reward.outcome);
        assertTrue(data.ownedBeasts.contains(wild.id));
    }

    /** A perfect press adds gradeScale(PERFECT) to the bind chance; a timed-out (missed) bar adds nothing. */
    @Test
    void aPerfectBindScalesTheChanceAndAMissDoesNot() {
        for (boolean perfect : new boolean[]{true, false}) {
            RiftBattleScreen s = battle(true);
            float chance = s.engine.bindChance();
            AtomicReference<BattleEngine.TurnResult> bind = new AtomicReference<>();
            // The engine is replaced with a spy whose bind calls the real method and keeps its
            // TurnResult, so the bonus and chance used can be read afterwards.
            s.engine = spy(s.engine);
            doAnswer(call -> {
                BattleEngine.TurnResult r = (BattleEngine.TurnResult) call.callRealMethod();
                bind.set(r);
                return r;
            }).when(s.engine).bind(anyFloat());

            RiftTestGame.tap(s.bindButton);
            // In the miss case the indicator is never tapped, and the bar times out during play.
            if (perfect) {
                s.timingIndicator.position = TimingIndicator.TARGET_POSITION;
                RiftTestGame.tap(s.timingIndicator);
            }
            RiftTestGame.play(game, 3f);

            float bonus = perfect ? TimingIndicator.gradeScale(TimingIndicator.TimingGrade.PERFECT) : 0f;
            assertEquals(bonus, bind.get().bindBonus, 1e-6f);
            // The expected chance is the base chance plus the bonus, capped at BIND_MAX.
            assertEquals(Math.min(BattleEngine.BIND_MAX, chance + bonus), bind.get().bindChance, 1e-6f);
        }
    }

    @Test
    void fleeingPaysNothingAndLocksTheRiftForTenMinutes() {
        RiftBattleScreen s = battle(false);
        int bytes = data.bytes;
        RiftTestGame.tap(s.fleeButton);
        String confirm = Strings.get("battle.ui.flee_confirm");
        // Only a confirm button inside the flee overlay is clicked, not another button with the
        // same text.
        GdxTestHost.click(GdxTestHost.findAll(s.stage, TextButton.class,
                b -> b.isDescendantOf(s.overlay) && confirm.contentEquals(b.getText())).get(0));
        GdxTestHost.runPosted();

        assertInstanceOf(HuntScreen.class, game.getScreen());
        assertEquals(bytes, data.bytes);
        long left = data.riftLockoutRemainingMs(rift.id());
        // The lockout is ten minutes minus the time already passed, so it lies between 590,000 and
        // 600,000 ms.
        assertTrue(left > 590_000L && left <= 600_000L, "lockout " + left);
        // The saved lockout matches to within one second, which allows for time passing between
        // the two reads.
        assertEquals(left / 1000L, PlayerData.load().riftLockoutRemainingMs(rift.id()) / 1000L, 1L);
        // While locked out, the battle does not open again.
        game.setScreen(new RiftBattleScreen(game, rift, wild));
        // Opening a battle on a locked rift sends the game back to the hunt screen.
        assertInstanceOf(HuntScreen.class, game.getScreen());
    }

    @Test
    void aWonBattlePaysItsRewardOnce() {
        RiftBattleScreen s = battle(true);
        int bytes = data.bytes;
        RiftTestGame.tap(s.moveButtons[0]);
        // Five seconds let an attack finish a wild beast at 10% and move on to the result screen.
        RiftTestGame.play(game, 5f);

        ResultScreen result = (ResultScreen) game.getScreen();
        ResultScreen.RewardResult paid = result.reward;
        assertEquals(ResultScreen.BattleOutcomeKind.DEFEATED, paid.outcome);
        assertTrue(paid.riftCompleted);
        assertEquals(bytes + paid.rewardBytes, data.bytes);
        assertTrue(shows(result.stage.getRoot(), Strings.format("battle.result.bytes", paid.rewardBytes)));
        // Calling winBattle again on the finished screen must not pay a second time.
        s.winBattle();
        assertEquals(bytes + paid.rewardBytes, data.bytes);

        // The same rift won again pays nothing more.
        RiftBattleScreen again = battle(true);
        RiftTestGame.tap(again.moveButtons[0]);
        RiftTestGame.play(game, 5f);
        ResultScreen repeat = (ResultScreen) game.getScreen();
        assertFalse(repeat.reward.riftCompleted);
        assertEquals(bytes + paid.rewardBytes, data.bytes);
        assertTrue(shows(repeat.stage.getRoot(), Strings.get("battle.result.no_reward")));
    }
}
