/*
 * Click handler that, unless disabled, makes the owner's shown beast the player's current beast,
 * saves player data and rebuilds the owner screen to show the new choice.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class BeastToggleListener extends ClickListener {
	public final BeastInfoScreen owner;
	public final boolean disabled;

	public BeastToggleListener(BeastInfoScreen owner, boolean disabled) {
		this.owner = owner;
		this.disabled = disabled;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y) {
		// A disabled listener ignores the click entirely, so nothing is changed or saved.
		if (disabled) return;
		owner.game.playerData.currentBeast = owner.beast;
		// The choice is saved before rebuild builds the view again.
		owner.game.playerData.save();
		BeastInfoScreen.rebuild(owner);
	}
}
