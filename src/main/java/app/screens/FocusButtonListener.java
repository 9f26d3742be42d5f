/*
 * Sends a FOCUS command through BattleScreen.sendCommand, with -1 as its numeric argument, when
 * the focus button is clicked. The listener's own isDisabled check is what keeps a disabled button
 * from sending.
 */
package app.screens;

import at.solmerel.bytebeasts.multiplayer.BattleCommand;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class FocusButtonListener extends ClickListener {
    public final BattleScreen battle;
    public final TextButton focusButton;

    public FocusButtonListener(BattleScreen battle, TextButton focusButton) {
        this.battle = battle;
        this.focusButton = focusButton;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        if (!focusButton.isDisabled()) BattleScreen.sendCommand(battle, BattleCommand.Type.FOCUS, -1);
    }
}
