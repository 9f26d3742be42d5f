package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

// disables the button on the first click so a reward is claimed only once
public final class ClaimClickListener extends ClickListener {
	public final TextButton button;
	public final Runnable claim;

	public ClaimClickListener(TextButton button, Runnable claim) {
		this.button = button;
		this.claim = claim;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y) {
		// The button is disabled before claim runs, so a repeated click during or after the claim
		// returns here.
		if (button.isDisabled()) return;
		button.setDisabled(true);
		claim.run();
	}
}
