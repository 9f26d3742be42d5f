package app.screens;

import at.solmerel.bytebeasts.ui.BaseScreen;

import com.badlogic.gdx.scenes.scene2d.ui.TextField;

public final class TextFieldKeyListener implements TextField.TextFieldListener {
	public final int mode;
	public final BaseScreen target;
	public TextFieldKeyListener(BaseScreen target, int mode) { this.mode = mode; this.target = target; }

	@Override
	public final void keyTyped(TextField textField, char c) {
		// Mode 0 requires a TextEditScreen target and every other mode a JoinRoomScreen; a mismatch
		// throws ClassCastException.
		switch (mode) {
			case 0 -> ((TextEditScreen) target).onTextEdited();
			default -> {
				JoinRoomScreen s = (JoinRoomScreen) target;
				// Either line ending counts as Enter.
				if (c == '\n' || c == '\r') s.submitJoin();
			}
		}
	}
}
