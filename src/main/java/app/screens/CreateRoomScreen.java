/*
 * Screen that asks the multiplayer service to create a room and waits for the answer. build lays
 * out the status card and posts one create request for the next frame. onMessage then either shows
 * an error with a retry button or moves to the room screen once a room exists. startCreate and
 * showError switch the same two labels and retry button between a waiting state and a failed
 * state. Going back cancels any pending request and leaves the room before returning to the hub.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import app.context.BeastsGame;

import at.solmerel.bytebeasts.multiplayer.MpText;
import at.solmerel.bytebeasts.multiplayer.NetMessage;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import text.Strings;

public final class CreateRoomScreen extends MultiplayerScreen {

    public Label openingLabel;
    public Label requestLabel;

    public TextButton retryButton;
    /**
     * Set once the first create request has been posted, so building the screen again does not
     * send a second request.
     */
    public boolean requested;

    public CreateRoomScreen(BeastsGame game) {
        super(game);
    }

    @Override
    public final void build() {
        registerListener();
        Table root = new Table(skin);
        root.setFillParent(true);
        root.top().padTop(10).padLeft(16).padRight(16);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader(Strings.get("mp.create.eyebrow"), Strings.get("mp.create.title"), 1.16f, skin, new CreateRoomRunnable(this, 0)))
                .growX()
                .row();
        Table loadCard = UiStyles.cardTable(skin);
        openingLabel = UiStyles.displayLabel(skin, Strings.get("mp.create.opening"));
        openingLabel.setAlignment(Align.center);
        openingLabel.setWrap(true);
        loadCard.add(openingLabel).growX().center().row();

        requestLabel = UiStyles.mutedLabel(skin, Strings.get("mp.create.requesting"));
        requestLabel.setWrap(true);
        requestLabel.setAlignment(Align.center);
        loadCard.add(requestLabel).growX().center().padTop(10).row();

        retryButton = UiStyles.primaryButton(skin, Strings.upper(Strings.get("common.retry")));
        retryButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Checks the disabled flag itself, because a ClickListener added to a button still
                // runs while the button is disabled. This keeps a retry from firing during a
                // pending request.
                if (!retryButton.isDisabled()) startCreate();
            }
        });
        retryButton.setVisible(false);
        loadCard.add(retryButton).growX().height(54).padTop(14).row();
        root.add(loadCard).width(358).center().padTop(40).row();
        addLinkWarning();

        // postRunnable runs startCreate on a later frame, after build has finished, so the labels
        // and retry button it changes already exist.
        if (!requested) {
            requested = true;
            Gdx.app.postRunnable(new CreateRoomRunnable(this, 1));
        }
    }

    @Override
    public final void goBack() {
        cancelAndLeave();
    }

    @Override
    public final void onMessage(NetMessage message) {
        // Ignores null messages, messages that arrive while the screen is closing, and replies to
        // any other action.
        if (message == null || isClosing() || !"room_create".equals(message.action)) return;
        if (message.isError()) {
            showError(message.code);
        } else if (game.multiplayer.hasRoom()) {
            switchTo(new RoomScreen(game));
        }
    }

    public final void cancelAndLeave() {
        // Cancels first, so a reply that arrives late does not create a room after the player has
        // left. Then it leaves any room that already exists.
        game.multiplayer.cancelPending();
        if (game.multiplayer.hasRoom()) game.multiplayer.leaveRoom();
        switchTo(new MultiplayerHubScreen(game, null));
    }

    public final void showError(String code) {
        openingLabel.setText(Strings.get("mp.create.failed"));
        requestLabel.setText(MpText.error(code, game.multiplayer));
        requestLabel.setColor(UiStyles.AMBER);
        // Shows the retry button and enables it, undoing the hidden and disabled state that
        // startCreate set.
        retryButton.setVisible(true);
        retryButton.setDisabled(false);
    }

    public final void startCreate() {
        // Does nothing once the screen is closing, so a posted runnable or retry tap cannot send a
        // request after navigation.
        if (isClosing()) return;
        openingLabel.setText(Strings.get("mp.create.opening"));
        requestLabel.setText(Strings.get("mp.create.requesting"));
        requestLabel.setColor(UiStyles.TEXT_MUTED);
        retryButton.setVisible(false);
        // Disables retry before sending, so a second tap during the request is refused by the
        // check in its listener.
        retryButton.setDisabled(true);
        // createRoom returning false is shown as the BUSY error. For example, a tap while another
        // request is in flight puts the screen straight into the failed state with retry enabled.
        if (!game.multiplayer.createRoom(
                MultiplayerTeam.teamIds(game),
                MultiplayerTeam.loadouts(game)
        )) {
            showError("BUSY");
        }
    }
}
