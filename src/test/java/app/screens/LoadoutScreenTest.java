/*
 * Checks that equipping a known move into a picked slot swaps it with the move already in that
 * slot. The test finds the button for the move in slot 4 through its DialogClickListener owner,
 * clicks it, then clicks the slot-two line, and compares the move list before and after.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.ui.DialogClickListener;

import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.List;

import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class LoadoutScreenTest {
    @Test
    void aKnownMoveGoesIntoThePickedSlot() {
        BeastsGame game = BeastsTestGame.start("sproutling");
        Beast beast = game.playerData.currentBeast;
        LoadoutScreen screen = BeastsTestGame.open(game, new LoadoutScreen(game, beast));
        // The move list before any change, used both to find slot 4's move and to check the swap.
        List<String> before = game.playerData.movesFor(beast);
        // The move in slot 4, with its button in the known list.
        TextButton equip = null;
        MoveDefinition move = null;
        // Every button is scanned; a DialogClickListener whose owner's name equals slot 4's move
        // marks that move's button and gives its MoveDefinition.
        for (TextButton button : GdxTestHost.findAll(screen.stage, TextButton.class, b -> true)) {
            for (EventListener listener : button.getListeners()) {
                if (listener instanceof DialogClickListener
                        && before.get(3).equals(((MoveDefinition) ((DialogClickListener) listener).owner).name)) {
                    equip = button;
                    move = (MoveDefinition) ((DialogClickListener) listener).owner;
                }
            }
        }

        GdxTestHost.click(equip);
        String slotTwo = BattleRules.move(before.get(1), beast.type).displayName();
        // A slot line shows its number and the display name of that slot's move, so slot two is
        // found from the move at index 1.
        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.format("battle.loadout.slot_line", 2, slotTwo)));

        // An equipped move swaps places with the slot's move.
        assertEquals(move.name, game.playerData.movesFor(beast).get(1));
        assertEquals(before.get(1), game.playerData.movesFor(beast).get(3));
    }
}
