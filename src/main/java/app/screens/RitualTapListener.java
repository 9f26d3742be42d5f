package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A tap on the frequency ritual: mode 0 is the catch button, mode 1 the dial. Both run the same
 * handler, so a tap on either counts the same way.
 */
public final class RitualTapListener extends ClickListener {
    public final FrequencyTapTask handler;
    public final int mode;

    public RitualTapListener(FrequencyTapTask handler, int mode) {
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        handler.run();
    }
}
