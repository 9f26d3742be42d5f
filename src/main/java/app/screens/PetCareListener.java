/*
 * Click listener that applies the pet care action to one beast. It hands the screen and beast it
 * was built with to CareScreen.performCare, which does the work on each click.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class PetCareListener extends ClickListener {
    public final CareScreen screen;
    public final Beast beast;

    public PetCareListener(CareScreen screen, Beast beast) {
        this.screen = screen;
        this.beast = beast;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        CareScreen.performCare(screen, beast, PlayerData.CareAction.PET);
    }
}
