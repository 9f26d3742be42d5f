/*
 * Screen where the player types a room code and joins a multiplayer room. build lays out a header,
 * a code field, a join button and a status label; typing is normalized in place, and Enter or the
 * button calls submitJoin, which sends the join request and locks both inputs. onMessage then
 * either unlocks them and shows the error, or switches to the room screen once the client holds a
 * room.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.android.UiActionTask;
import at.solmerel.bytebeasts.multiplayer.MpText;
import at.solmerel.bytebeasts.multiplayer.MultiplayerClient;
import at.solmerel.bytebeasts.multiplayer.NetMessage;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import text.Strings;

public final class JoinRoomScreen extends MultiplayerScreen {
	public TextField codeField;
	public Label statusLabel;
	public TextButton joinButton;
	/**
	 * True only while the change listener rewrites the field itself, so any change event fired by
	 * that rewrite is ignored instead of normalizing again.
	 */
	public boolean syncingCode;

	public JoinRoomScreen(BeastsGame game) {
		super(game);
	}

	@Override
	public final void build() {
		registerListener();
		Table root = new Table(skin);
		root.setFillParent(true);
		root.top().padTop(10).padLeft(16).padRight(16);
		stage.addActor(root);

		root.add(UiStyles.navigationHeader(Strings.get("mp.join.eyebrow"),
			Strings.get("mp.join.title"), 1.16f, skin, new UiActionTask(5, this))).growX().row();

		Table card = UiStyles.cardTable(skin);
		Label heading = UiStyles.largeLabel(skin, Strings.upper(Strings.get("mp.join.heading")));
		heading.setAlignment(Align.center);
		card.add(heading).growX().center().row();

		codeField = new TextField("", skin);
		codeField.setMessageText("ABC23");
		codeField.setMaxLength(6);
		codeField.setAlignment(Align.center);
		codeField.setTextFieldFilter(new AlphanumericFieldFilter());
		codeField.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeListener.ChangeEvent event, Actor actor) {
				if (syncingCode) return;
				String normalized = MultiplayerClient.normalizeRoomCode(codeField.getText());
				if (!normalized.equals(codeField.getText())) {
					syncingCode = true;
					int cursor = codeField.getCursorPosition();
					codeField.setText(normalized);
					// The cursor is put back where the user was typing, clamped to the new length;
					// e.g. cursor 5 with text normalized to 4 characters ends at 4.
					codeField.setCursorPosition(Math.min(cursor, normalized.length()));
					syncingCode = false;
				}
			}
		});
		// Mode 1 makes Enter or carriage return typed in the field call submitJoin.
		codeField.setTextFieldListener(new TextFieldKeyListener(this, 1));
		card.add(codeField).growX().height(60).padTop(18).row();

		joinButton = UiStyles.primaryButton(skin, Strings.upper(Strings.get("mp.join.button")));
		joinButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				submitJoin();
			}
		});
		UiStyles.fitButtonLabel(joinButton, 330);
		card.add(joinButton).growX().height(58).padTop(14).row();

		statusLabel = UiStyles.mutedLabel(skin, Strings.get("mp.join.hint"));
		statusLabel.setWrap(true);
		statusLabel.setAlignment(Align.center);
		card.add(statusLabel).growX().center().padTop(10).row();
		root.add(card).width(358).center().padTop(34).row();
		addLinkWarning();
		stage.setKeyboardFocus(codeField);
	}

	@Override
	public final void onMessage(NetMessage message) {
		// Only replies to the room_join action matter here; other traffic, null messages and
		// anything arriving while the screen closes are dropped.
		if (message == null || isClosing() || !"room_join".equals(message.action)) return;
		if (message.isError()) {
			// An error unlocks the inputs that submitJoin disabled so the player can correct the
			// code and retry.
			joinButton.setDisabled(false);
			codeField.setDisabled(false);
			setStatus(MpText.error(message.code, game.multiplayer), true);
			return;
		}
		// Success is read from client state: the switch happens only if the client now reports a
		// room.
		if (game.multiplayer.hasRoom()) switchTo(new RoomScreen(game));
	}

	public final void submitJoin() {
		// A disabled button means a request is already out, which stops Enter and a click from
		// both sending one.
		if (isClosing() || joinButton.isDisabled()) return;
		String code = MultiplayerClient.normalizeRoomCode(codeField.getText());
		// Only 5 or 6 characters after normalization pass; e.g. a 4-character code shows the
		// enter-code hint and sends nothing.
		if (code.length() < 5 || code.length() > 6) {
			setStatus(Strings.get("mp.join.enter_code"), true);
			return;
		}
		// Inputs are locked only when joinRoom returns true; on false the screen stays editable
		// with its current status.
		if (game.multiplayer.joinRoom(code, MultiplayerTeam.teamIds(game), MultiplayerTeam.loadouts(game))) {
			joinButton.setDisabled(true);
			codeField.setDisabled(true);
			setStatus(Strings.get("mp.join.joining"), false);
		}
	}

	public final void setStatus(String text, boolean error) {
		statusLabel.setText(text);
		// Errors are shown in amber, all other status text in the muted colour.
		statusLabel.setColor(error ? UiStyles.AMBER : UiStyles.TEXT_MUTED);
	}

	@Override
	public final void goBack() {
		game.multiplayer.cancelPending();
		// The hub is opened with a null room code, so it shows no notice row.
		switchTo(new MultiplayerHubScreen(game, null));
	}

}
