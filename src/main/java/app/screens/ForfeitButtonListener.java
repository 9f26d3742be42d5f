/*
 * Handles clicks on a battle's forfeit button. Unless the button is disabled, it asks the battle
 * screen for a confirmation dialog built from forfeit title, body and button keys. It hands over a
 * UiActionTask made with id 7 and this listener.
 */
package app.screens;

import at.solmerel.bytebeasts.android.UiActionTask;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Asks for confirmation before forfeiting; a disabled button does not react.
 */
public final class ForfeitButtonListener extends ClickListener {
    public final BattleScreen screen;
    public final TextButton forfeitButton;

    public ForfeitButtonListener(BattleScreen screen, TextButton forfeitButton) {
        this.screen = screen;
        this.forfeitButton = forfeitButton;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float x, float y) {
        // A disabled button returns here, before any dialog is requested.
        if (forfeitButton.isDisabled()) {
            return;
        }
        screen.showConfirm("mp.confirm.forfeit_title", "mp.confirm.forfeit_body", "mp.confirm.forfeit",
            new UiActionTask(7, this));
    }
}
