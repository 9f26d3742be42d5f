/*
 * Click handler bound to one collection option: a click stores that option as the screen's
 * selectedOption and then calls refresh, so the screen is redrawn with the option just picked.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Selects the matching option and refreshes the screen. */
public final class CollectionOptionListener extends ClickListener {
    public final BeastCollectionScreen screen;
    public final BeastCollectionScreen.CollectionOption option;

    public CollectionOptionListener(BeastCollectionScreen screen, BeastCollectionScreen.CollectionOption option) {
        this.screen = screen;
        this.option = option;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        screen.selectedOption = option;
        screen.refresh();
    }
}
