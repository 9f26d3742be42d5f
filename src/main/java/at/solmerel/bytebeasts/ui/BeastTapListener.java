/*
 * Sets a BeastPortrait's mood by how long a touch was held. touchDown claims the touch only while
 * the portrait is interactive and records the press time, and touchUp measures the hold.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class BeastTapListener extends ClickListener {

    public final BeastPortrait portrait;
    public long pressTimeMillis = 0L;

    public BeastTapListener(BeastPortrait portrait) {
        this.portrait = portrait;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (!portrait.interactive) {
            return false;
        }
        pressTimeMillis = System.currentTimeMillis();
        return true;
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        if (!portrait.interactive) {
            return;
        }

        long releaseTimeMillis = System.currentTimeMillis();
        // A 700 ms hold gives 0.7 s, over 0.6, so SCREAM. 300 ms, or exactly 600 ms, gives HAPPY.
        float heldSeconds = (releaseTimeMillis - pressTimeMillis) / 1000f;
        portrait.setMood(heldSeconds > 0.6f ? BeastPortrait.Mood.SCREAM : BeastPortrait.Mood.HAPPY);
    }

}
