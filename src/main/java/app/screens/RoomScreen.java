/*
 * Room lobby for a multiplayer match. build sends the player to the hub when there is no room, or
 * to the battle when the latest snapshot is already in battle or finished. Otherwise it lays out
 * the code card, the team list, the ready button and a status line, then draws player rows through
 * refresh. Server messages lead back into refresh, into the battle screen or to room-closed
 * handling. readyPending keeps the ready button disabled from a click until the "room_ready"
 * response arrives.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import app.context.BeastsGame;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.multiplayer.BattleSnapshot;
import at.solmerel.bytebeasts.multiplayer.MpText;
import at.solmerel.bytebeasts.multiplayer.MultiplayerClient;
import at.solmerel.bytebeasts.multiplayer.NetMessage;
import at.solmerel.bytebeasts.multiplayer.RoomState;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import text.Strings;

/** Room lobby: shows the room code, both players and the ready toggle. */
public final class RoomScreen extends MultiplayerScreen {
    public Table playerList;
    public Label statusLabel;
    public TextButton readyButton;
    /**
     * True while a setReady request is waiting for its "room_ready" reply; it blocks repeat clicks
     * and keeps the button disabled across refreshes.
     */
    public boolean readyPending;

    public RoomScreen(BeastsGame game) { super(game); }

    @Override public final void build() {
        // Registered before the early returns; switchTo removes the listener again if the screen
        // leaves at once.
        registerListener();
        BattleSnapshot snap = game.multiplayer.latestSnapshot();
        MultiplayerClient mp = game.multiplayer;
        if (!mp.hasRoom()) {
            // The switch is posted so it runs after build returns instead of changing screens
            // part-way through a build.
            com.badlogic.gdx.Gdx.app.postRunnable(() -> switchTo(new MultiplayerHubScreen(game, null)));
            return;
        }
        if (snap != null && (snap.state() == RoomState.IN_BATTLE
                || snap.state() == RoomState.FINISHED)) {
            com.badlogic.gdx.Gdx.app.postRunnable(() -> switchTo(new BattleScreen(game)));
            return;
        }
        String roomCode = mp.roomCode();
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(16f);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader(Strings.get("mp.room.eyebrow"),
                Strings.get("mp.room.title"), 1.16f, skin,
                new RoomActionTask(this, 2))).growX().row();

        Table codeCard = UiStyles.cardTable(skin);
        StringBuilder spaced = new StringBuilder();
        // Puts a space between each pair of characters, so "ABCD" shows as "A B C D".
        for (int i = 0; i < roomCode.length(); i++) {
            if (i > 0) spaced.append(' ');
            spaced.append(roomCode.charAt(i));
        }
        Label codeLabel = UiStyles.displayLabel(skin, spaced.toString());
        codeLabel.setAlignment(Align.center);
        codeLabel.setFontScale(1.5f);
        codeCard.add(codeLabel).growX().center().row();
        Label shareHint = UiStyles.mutedLabel(skin, Strings.get("mp.room.share"));
        shareHint.setWrap(true);
        shareHint.setAlignment(Align.center);
        shareHint.setFontScale(0.84f);
        codeCard.add(shareHint).growX().center().padTop(5f).row();
        TextButton copy = UiStyles.ghostButton(skin, Strings.upper(Strings.get("mp.room.copy")));
        copy.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                // Copies the client's current room code rather than the value read when build ran.
                com.badlogic.gdx.Gdx.app.getClipboard().setContents(game.multiplayer.roomCode());
                setHint(Strings.get("mp.room.copied"), false);
            }
        });
        UiStyles.fitButtonLabel(copy, 180f);
        codeCard.add(copy).width(180f).height(46f).center().padTop(10f).row();
        playerList = new Table(skin);
        codeCard.add(playerList).growX().padTop(16f).row();
        root.add(codeCard).width(358f).padTop(18f).row();

        // Lists the player's team.
        Table team = UiStyles.cardTable(skin);
        team.add(UiStyles.titleLabel(skin, Strings.get("mp.room.your_team")))
                .growX().left().row();
        // Slots are numbered from 1 in the order of teamIds; the entries arrive as Object and are
        // cast to String.
        int slot = 1;
        for (Object entry : MultiplayerTeam.teamIds(game)) {
            String name = (String) entry;
            Label beast = new Label(AlphanumericFieldFilter.appendStrings(
                    Strings.format("mp.hub.slot", slot++), "  ", MultiplayerTeam.displayName(name)), skin, "bb-body");
            beast.setFontScale(0.82f);
            beast.setEllipsis(true);
            team.add(beast).growX().left().padTop(8f).row();
        }
        root.add(team).width(358f).padTop(10f).row();

        readyButton = UiStyles.primaryButton(skin, Strings.upper(Strings.get("mp.room.ready")));
        readyButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                if (readyPending || isClosing()) return;
                BattleSnapshot current = game.multiplayer.latestSnapshot();
                BattleSnapshot.PlayerState mine = current == null
                        ? null : current.player(game.multiplayer.playerId());
                // With no snapshot or no entry for this player, the request asks for ready = true;
                // otherwise it flips the current state.
                boolean next = mine == null || !mine.ready;
                readyPending = true;
                readyButton.setDisabled(true);
                game.multiplayer.setReady(next);
            }
        });
        root.add(readyButton).width(358f).height(58f).padTop(14f).row();
        statusLabel = UiStyles.mutedLabel(skin, "");
        statusLabel.setWrap(true);
        statusLabel.setAlignment(Align.center);
        root.add(statusLabel).width(358f).center().padTop(8f).row();
        addLinkWarning();
        // snap may be null here, in which case refresh shows two open slots and the waiting hint.
        refresh(snap);
    }

    @Override public final void goBack() {
        MultiplayerClient mp = game.multiplayer;
        // The room is left before switching, and the hub is opened with no reason message.
        mp.leaveRoom();
        switchTo(new MultiplayerHubScreen(game, null));
    }

    @Override public final void onMessage(NetMessage message) {
        if (message == null || isClosing()) return;
        if ("ROOM_CLOSED".equals(message.type)) { onRoomClosed(message.code); return; }
        // Only the reply to a ready request clears readyPending; other messages leave it
        // unchanged.
        boolean readyResponse = "room_ready".equals(message.action);
        if (readyResponse) readyPending = false;
        if (message.isError()) {
            // Errors are only shown in the hint when they answer a ready request; the button is
            // then re-enabled because readyPending was just cleared.
            if (readyResponse) setHint(MpText.error(message.code, game.multiplayer), true);
            readyButton.setDisabled(readyPending);
            return;
        }
        // When a message carries no snapshot, the client's latest one is used instead.
        BattleSnapshot snap = message.snapshot != null ? message.snapshot : game.multiplayer.latestSnapshot();
        if (snap == null) { readyButton.setDisabled(readyPending); return; }
        if (snap.state() == RoomState.IN_BATTLE || snap.state() == RoomState.FINISHED) {
            switchTo(new BattleScreen(game));
            return;
        }
        refresh(snap);
    }

    public final Table createPlayerRow(BattleSnapshot.PlayerState player, boolean isYou) {
        Table row = UiStyles.softCard(skin);
        row.pad(8f, 12f, 8f, 12f);
        // A null player means the slot is free: it shows the open-slot text in the muted style and
        // gets no ready chip.
        String name = player == null ? Strings.get("mp.room.open_slot")
                : (isYou ? Strings.format("mp.room.you", player.displayName)
                        : player.displayName);
        Label nameLabel = new Label(name, skin, player == null ? "bb-muted" : "bb-body");
        nameLabel.setFontScale(0.86f);
        nameLabel.setEllipsis(true);
        // fillX and minWidth(0) let the ellipsis take effect.
        row.add(nameLabel).expandX().fillX().left().minWidth(0f);
        if (player != null) {
            row.add(UiStyles.chip(Strings.upper(Strings.get(player.ready
                            ? "mp.room.state_ready" : "mp.room.state_not_ready")), skin,
                    player.ready)).height(26f).padLeft(6f);
        }
        return row;
    }

    public final void refresh(BattleSnapshot snap) {
        // The rows are rebuilt from scratch on each call, so repeated refreshes do not stack up
        // rows.
        playerList.clearChildren();
        BattleSnapshot.PlayerState mine = snap == null ? null
                : snap.player(game.multiplayer.playerId());
        BattleSnapshot.PlayerState opponent = snap == null ? null
                : snap.opponentOf(game.multiplayer.playerId());
        playerList.add(createPlayerRow(mine, true)).growX().row();
        playerList.add(createPlayerRow(opponent, false)).growX().padTop(6f).row();
        // A player missing from the snapshot counts as not ready, so the button offers "ready"
        // again.
        boolean imReady = mine != null && mine.ready;
        readyButton.setText(Strings.upper(Strings.get(imReady
                ? "mp.room.cancel_ready" : "mp.room.ready")));
        UiStyles.fitButtonLabel(readyButton, 358f);
        readyButton.setDisabled(readyPending);
        // The hint depends on whether an opponent is present and on this player's ready state; for
        // example, being ready without an opponent shows hint_ready_alone.
        if (opponent == null) {
            setHint(Strings.get(imReady ? "mp.room.hint_ready_alone" : "mp.room.waiting"), false);
        } else if (imReady) {
            setHint(Strings.get("mp.room.hint_ready"), false);
        } else {
            setHint(Strings.get("mp.room.hint"), false);
        }
    }

    public final void setHint(String text, boolean error) {
        statusLabel.setText(text);
        // Errors show in amber and normal hints in the muted text color.
        statusLabel.setColor(error ? UiStyles.AMBER : UiStyles.TEXT_MUTED);
    }

}
