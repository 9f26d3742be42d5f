/*
 * Handles a tap on an evolution option for the beast shown on a BeastInfoScreen. The button is
 * disabled on the first tap to block repeats. EvolutionManager.evolveTo changes the current beast
 * toward the chosen target. On success a GameActionTask is posted for the next frame, and on
 * failure the button is enabled again.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import app.context.BeastsGame;

import at.solmerel.bytebeasts.manager.EvolutionManager;
import at.solmerel.bytebeasts.model.Beast;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import at.solmerel.bytebeasts.android.GameActionTask;

public final class EvolveClickListener extends ClickListener {
    // Fields
    public final BeastInfoScreen screen;
    public final TextButton button;
    public final Beast beast;

    // Methods
    public EvolveClickListener(BeastInfoScreen screen, TextButton button, Beast beast) {
        super();
        this.screen = screen;
        this.button = button;
        this.beast = beast;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        TextButton button = this.button;
        // Returns early on repeat taps while an evolution is already being handled.
        if (button.isDisabled()) return;
        button.setDisabled(true);
        BeastInfoScreen screen = this.screen;
        BeastsGame game = screen.game;
        Beast target = this.beast;
        String targetId = target.id;
        // Evolves the screen's current beast, not this listener's beast. The listener's beast
        // supplies only the target id.
        if (EvolutionManager.evolveTo(game, screen.beast, targetId)) {
            // Passes this listener, the target and code 4 to the task, which runs on a later frame
            // instead of during the click.
            Gdx.app.postRunnable(new GameActionTask(this, target, 4));
        } else {
            // Re-enables the button only when evolution fails, so the player can try again. After
            // success it stays disabled.
            button.setDisabled(false);
        }

    }
}
