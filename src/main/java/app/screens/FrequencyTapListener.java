/*
 * Click listener that runs its FrequencyTapTask once per click, holding a fixed index that picks
 * the switch branch.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class FrequencyTapListener extends ClickListener {

    public final int index;
    public final FrequencyTapTask runnable;

    public FrequencyTapListener(final FrequencyTapTask runnable, final int index) {
        this.index = index;
        this.runnable = runnable;
    }

    @Override
    public void clicked(final InputEvent e, final float x, final float y) {
        // Both the default branch and case 0 call run exactly once, so every index value currently
        // leads to the same single call.
        switch (index) {
            default:
                runnable.run();
                break;
            case 0:
                runnable.run();
                break;
        }
    }
}
