package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * The rift battle's buttons: 0 back to the hunt (the loss popup), 1 bind (opens the timing panel),
 * 2 flee (opens the flee dialog), any other value closes the overlay (move detail).
 */
public final class BattleActionListener extends ClickListener {
    public final RiftBattleScreen screen;
    public final int action;

    public BattleActionListener(RiftBattleScreen screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        RiftBattleScreen s = screen;
        switch (action) {
            case 0:
                s.game.showLevelSelect();
                break;
            case 1:
                // A disabled button still delivers clicks to added listeners, so its state is
                // checked here, as the move and focus listeners do.
                if (s.bindButton.isDisabled() || !s.isPlayerTurn()) return;
                s.showBindTiming();
                break;
            case 2:
                if (s.fleeButton.isDisabled() || !s.isPlayerTurn()) return;
                s.showFleeDialog();
                break;
            default:
                s.closeOverlay();
                break;
        }
    }
}
