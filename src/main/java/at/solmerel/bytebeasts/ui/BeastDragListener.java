/*
 * Lets a BeastPortrait be dragged and then snaps it back. dragStart records the start position and
 * sets SCREAM, drag moves the portrait by the listener's delta, and dragStop marks it fallen with
 * fallTime reset, sets FALLEN and restores the start position. drag and dragStop act only while
 * the portrait is interactive and dragging is set, and only dragStart sets it.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;

public final class BeastDragListener extends DragListener {

    public float startX;
    public float startY;
    public final BeastPortrait portrait;

    public BeastDragListener(BeastPortrait portrait) {
        this.portrait = portrait;
    }

    @Override
    public void dragStart(InputEvent event, float x, float y, int pointer) {
        if (!portrait.interactive) {
            return;
        }
        portrait.dragging = true;
        startX = portrait.getX();
        startY = portrait.getY();
        portrait.setMood(BeastPortrait.Mood.SCREAM);
    }

    @Override
    public void drag(InputEvent event, float x, float y, int pointer) {
        if (!portrait.interactive || !portrait.dragging) {
            return;
        }
        portrait.moveBy(getDeltaX(), getDeltaY());
    }

    @Override
    public void dragStop(InputEvent event, float x, float y, int pointer) {
        if (!portrait.interactive || !portrait.dragging) {
            return;
        }
        portrait.dragging = false;
        portrait.fallen = true;
        portrait.fallTime = 0f;
        portrait.setMood(BeastPortrait.Mood.FALLEN);
        portrait.setPosition(startX, startY);
    }

}
