/*
 * Handles clicks on one beast's card in the collection screen. Each click posts a GameActionTask
 * with this listener, the beast and kind 5 through Gdx.app.postRunnable, so it runs on the render
 * thread before the next frame.
 */
package app.screens;

import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.model.Beast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class CollectionCardListener extends ClickListener {
    public final BeastCollectionScreen owner;
    public final Beast beast;

    public CollectionCardListener(BeastCollectionScreen owner, Beast beast) {
        this.owner = owner;
        this.beast = beast;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        Gdx.app.postRunnable(new GameActionTask(this, beast, 5));
    }
}
