/*
 * Runs the battle focus action on click, but only while the focus button is enabled and it is the
 * player's turn. The engine's turn result then goes to playTurnResult.
 */
package app.screens;

import at.solmerel.bytebeasts.battle.BattleEngine;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class RiftFocusListener extends ClickListener {
    public final RiftBattleScreen screen;

    public RiftFocusListener(RiftBattleScreen screen) {
        this.screen = screen;
    }

    @Override public final void clicked(InputEvent event, float x, float y) {
        RiftBattleScreen s = screen;
        if (s.focusButton.isDisabled() || !s.isPlayerTurn()) return;
        BattleEngine.TurnResult r = s.engine.focus();
        s.engine.wildHp();
        s.playTurnResult(r);
    }
}
