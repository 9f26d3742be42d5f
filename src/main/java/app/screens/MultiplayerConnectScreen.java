/*
 * Screen where the player sets a display name and connects to the multiplayer service. build
 * configures the client with the app version and debug flag, then lays out the header, an optional
 * notice and the connect card. A tap saves the name and either goes straight to the hub or starts
 * connecting. The result comes back through onConnectionChanged, which either resumes a saved
 * session or opens the hub. The resume result arrives in onMessage, which picks the battle, room
 * or hub screen. The busy flag, set through setStatus, blocks taps while a connect or resume is
 * pending.
 */
package app.screens;

import app.context.BeastsGame;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.android.UiActionTask;
import at.solmerel.bytebeasts.multiplayer.BattleSnapshot;
import at.solmerel.bytebeasts.multiplayer.MpText;
import at.solmerel.bytebeasts.multiplayer.NetMessage;
import at.solmerel.bytebeasts.multiplayer.RoomState;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import text.Strings;

public final class MultiplayerConnectScreen extends MultiplayerScreen {

    public final String initialNotice;
    public TextField nameField;
    public Label statusLabel;
    public TextButton connectButton;
    /**
     * True while a connect or resume is pending. Both the click handler and cancelAndBack read it.
     */
    public boolean busy;

    public MultiplayerConnectScreen(BeastsGame game, String initialNotice) {
        super(game);
        this.initialNotice = initialNotice;
    }

    @Override
    public final void build() {
        registerListener();
        // Configures the client before any connect call from this screen, because connecting only
        // happens after build.
        game.multiplayer.configure(game.worldService.platform().appVersion(), game.worldService.platform().isDebugBuild());
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10, 16, 16).padBottom(16);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader(Strings.get("mp.eyebrow.online"), Strings.get("mp.title.player_battle"), 1.16f, skin, new UiActionTask(3, this)))
                .growX()
                .row();
        if (initialNotice != null) {
            // Only show the notice when it contains at least one non-whitespace code point
            for (int index = 0; index < initialNotice.length(); ) {
                // Steps by code point rather than by char, so a supplementary character advances
                // the index by two. A notice of only spaces, such as "   ", adds no row.
                int codePoint = initialNotice.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    root.add(MultiplayerTeam.noticeRow(skin, initialNotice)).width(358).padTop(14).row();
                    break;
                }
                index += Character.charCount(codePoint);
            }
        }

        Table card = UiStyles.cardTable(skin);
        Label heading = UiStyles.largeLabel(skin, Strings.upper(Strings.get("mp.connect.heading")));
        heading.setAlignment(Align.center);
        card.add(heading).growX().center().row();

        Label copy = UiStyles.mutedLabel(skin, Strings.get("mp.connect.copy"));
        copy.setWrap(true);
        copy.setAlignment(Align.center);
        copy.setFontScale(0.84f);
        card.add(copy).growX().center().padTop(8).row();

        nameField = new TextField(game.playerData.multiplayerDisplayName, skin);
        nameField.setMessageText(Strings.get("mp.connect.name_hint"));
        // Names are capped at 18 characters here. The saved name is trimmed, so leading and
        // trailing spaces do not count once saved.
        nameField.setMaxLength(18);
        Label nameLabel = new Label(Strings.upper(Strings.get("mp.connect.name_label")), skin, "bb-accent-text");
        nameLabel.setFontScale(0.76f);
        card.add(nameLabel).growX().left().padTop(20).row();
        card.add(nameField).growX().height(52).padTop(5).row();
        Label nameNote = UiStyles.mutedLabel(skin, Strings.get("mp.connect.name_note"));
        nameNote.setWrap(true);
        nameNote.setFontScale(0.74f);
        card.add(nameNote).growX().left().padTop(5).row();

        connectButton = UiStyles.primaryButton(skin, connectButtonText());
        connectButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (busy || connectButton.isDisabled()) return;
                // A null field text is treated as empty, and an empty trimmed name is stored as
                // "Hunter".
                String requestedName = nameField.getText() == null ? "" : nameField.getText().trim();
                game.playerData.multiplayerDisplayName = requestedName.isEmpty() ? "Hunter" : requestedName;
                game.playerData.save();
                // When already connected, the name is still saved first and then the hub opens
                // without a new connect call.
                if (game.multiplayer.isConnected()) {
                    switchTo(new MultiplayerHubScreen(game, null));
                    return;
                }
                // Marks the screen busy and disables the button before connecting, so the result
                // has to arrive through onConnectionChanged before another tap counts.
                setStatus(Strings.get("mp.connect.checking"), true);
                game.multiplayer.connect(
                        game.playerData.multiplayerApiUrl,
                        game.playerData.multiplayerDisplayName);
            }
        });
        UiStyles.fitButtonLabel(connectButton, 330);
        card.add(connectButton).growX().height(58).padTop(18).row();
        statusLabel = UiStyles.mutedLabel(skin,
                Strings.get(game.multiplayer.isConnected() ? "mp.connect.online" : "mp.connect.offline"));
        statusLabel.setWrap(true);
        statusLabel.setAlignment(Align.center);
        card.add(statusLabel).growX().center().padTop(10).row();
        // The top padding depends only on whether a notice was given. A whitespace-only notice
        // gets the smaller gap even though no row was shown.
        root.add(card).width(358).center().padTop(initialNotice == null ? 26 : 12).row();

        Label privacy = UiStyles.mutedLabel(skin, Strings.get("mp.connect.privacy"));
        privacy.setWrap(true);
        privacy.setAlignment(Align.center);
        privacy.setFontScale(0.72f);
        root.add(privacy).width(338).center().padTop(14).row();
    }

    @Override
    public final void goBack() {
        cancelAndBack();
    }

    @Override
    public final void onConnectionChanged(boolean connected, String error) {
        // Ignores connection changes after the screen has started closing, so it never switches
        // screens twice.
        if (isClosing()) return;
        if (connected) {
            connectButton.setText(connectButtonText());
            // With a saved session, the screen stays busy and waits for the resume reply in
            // onMessage instead of opening the hub.
            if (game.multiplayer.hasResumableSession()) {
                setStatus(Strings.get("mp.connect.resuming"), true);
                game.multiplayer.resumeSession();
                return;
            }
            setStatus(Strings.get("mp.connect.online"), false);
            switchTo(new MultiplayerHubScreen(game, null));
        } else {
            // On failure, busy is cleared and the button re-enabled, and the status shows the
            // service's error text.
            setStatus(Strings.format("mp.connect.failed", MpText.error(error)), false);
            connectButton.setText(connectButtonText());
        }
    }

    @Override
    public final void onMessage(NetMessage message) {
        if (message == null || isClosing()) return;
        if ("RESUMED".equals(message.type)) {
            BattleSnapshot snapshot = game.multiplayer.latestSnapshot();
            // A missing snapshot counts as WAITING, so the player lands in the room screen.
            // IN_BATTLE or FINISHED open the battle screen.
            RoomState state = snapshot == null ? RoomState.WAITING : snapshot.state();
            if (state == RoomState.IN_BATTLE || state == RoomState.FINISHED) {
                switchTo(new BattleScreen(game));
            } else {
                switchTo(new RoomScreen(game));
            }
            return;
        }
        // Only an error for the resume action falls back to the hub with a failure notice. Other
        // errors are ignored here.
        if (message.isError() && "resume".equals(message.action)) {
            switchTo(new MultiplayerHubScreen(game, Strings.get("mp.resume.failed")));
        }
    }

    public final String connectButtonText() {
        return Strings.upper(Strings.get(game.multiplayer.isConnected() ? "mp.connect.continue" : "mp.connect.connect"));
    }

    public final void cancelAndBack() {
        // Cancels only when this screen is busy and a room request is in flight. Otherwise it just
        // returns home.
        if (busy && game.multiplayer.isRoomRequestInFlight()) {
            game.multiplayer.cancelPending();
        }
        switchTo(new HomeScreen(game));
    }

    public final void setStatus(String text, boolean busy) {
        this.busy = busy;
        connectButton.setDisabled(busy);
        // A null text changes only the busy state and button, and keeps the current status
        // message.
        if (text != null) statusLabel.setText(text);
    }
}
