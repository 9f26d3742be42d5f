/*
 * Turns a click on the beast into a GameActionTask built from this listener, the beast and the
 * code 11, and hands it to the game's runOnceOnMainThread to be run once.
 */
package app.screens;

import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.model.Beast;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

// queues a beast action on the game when the beast is clicked
public final class BeastClickListener extends ClickListener {
	public final HomeScreen home;
	public final Beast beast;

	public BeastClickListener(HomeScreen home, Beast beast) {
		this.home = home;
		this.beast = beast;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y) {
		home.game.runOnceOnMainThread(new GameActionTask(this, beast, 11));
	}
}
