/*
 * Forwards a click on one care button to CareScreen.performCare, using the screen, beast and care
 * action fixed at construction, so each button in the care screen's actions card applies its own
 * action.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class CareActionListener extends ClickListener {
    public final CareScreen screen;
    public final Beast beast;
    public final PlayerData.CareAction action;

    public CareActionListener(CareScreen screen, Beast beast, PlayerData.CareAction action) {
        this.screen = screen;
        this.beast = beast;
        this.action = action;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        CareScreen.performCare(screen, beast, action);
    }
}
