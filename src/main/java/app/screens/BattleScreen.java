/*
 * Drives the client side of a two-player online battle by turning BattleSnapshot objects from the
 * multiplayer service into a scene2d layout: both sides' panels, an event log, a turn timer and
 * the local player's action controls. Network messages enter through onMessage, which passes newer
 * snapshots to applySnapshot; that method either starts a short move, focus or swap animation and
 * schedules a follow-up task, or rebuilds at once. A rebuild goes through renderState, which makes
 * the snapshot current, keeps the former one as prevSnapshot so bars, pop-ins and banners can show
 * the change, clears the stage and calls build. The animating flag and the pendingSnapshot slot
 * let only one animation run at a time, and the highest revision that arrived meanwhile is applied
 * after the rebuild. Many checks walk a string code point by code point and act on the first
 * non-whitespace one, which makes them tests for non-blank text.
 */
package app.screens;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.battle.ProcessClassRules;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.multiplayer.BattleCommand;
import at.solmerel.bytebeasts.multiplayer.BattleSnapshot;
import at.solmerel.bytebeasts.multiplayer.MpText;
import at.solmerel.bytebeasts.multiplayer.NetMessage;
import at.solmerel.bytebeasts.multiplayer.RoomState;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BattleActor;
import at.solmerel.bytebeasts.ui.MoveEffectActor;
import at.solmerel.bytebeasts.ui.NoOpRunnable;
import at.solmerel.bytebeasts.ui.PanelWidget;
import at.solmerel.bytebeasts.ui.TypeEffectiveness;
import at.solmerel.bytebeasts.ui.UiStyles;
import app.context.BeastsGame;
import text.Strings;
import text.KeyBuilder;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Uses game, skin, stage, isClosing, switchTo, registerListener, onRoomClosed and addLinkWarning
 * without defining them, so these come from MultiplayerScreen or its ancestors.
 */
public final class BattleScreen extends MultiplayerScreen {
    /**
     * Holds every BattleActor that buildSidePanel created for the current layout; clearViews
     * disposes each one's texture before a rebuild and on dispose, so sprites from one build do
     * not outlive it.
     */
    public final ArrayList beastViews = new ArrayList<>();
    /**
     * Holds the move-effect actors in flight from applySnapshot, so clearViews can pull them off
     * the stage when the screen is rebuilt or disposed.
     */
    public final ArrayList effectViews = new ArrayList<>();
    /**
     * The single open modal, either a leave confirmation tagged with the user object "confirm" or
     * another dim layer from createDim; null when none is shown.
     */
    public Table confirmDialog;
    /**
     * The result card layer from showResult; it is kept across rebuilds so build can re-add it
     * after the stage has been cleared.
     */
    public Table resultOverlay;
    /**
     * The label inside the turn bar, recreated by build and refreshed by updateTurnTimer on each
     * frame; it is null before the first in-battle layout.
     */
    public Label turnLabel;
    /**
     * resultShown makes the result card appear automatically only once; resultDismissed records
     * that the player closed it, so later rebuilds keep it hidden until showResult runs again.
     */
    public boolean resultShown;
    public boolean resultDismissed;
    /**
     * Set by sendCommand and cleared by a battle_action reply or by update after 25 s; while it is
     * set, moves, focus, swap and forfeit are disabled and the turn bar shows the syncing text.
     */
    public boolean commandPending;
    /**
     * True from the start of an applySnapshot animation until renderState runs; while it is true,
     * newer snapshots wait in pendingSnapshot and the error and timeout paths skip their rebuild.
     */
    public boolean animating;
    /**
     * Stops the delayed turn prompt from being scheduled again on each rebuild of this screen.
     */
    public boolean turnPromptShown;
    /**
     * A sentinel that matches no remaining-seconds value, so the next updateTurnTimer call always
     * rewrites the label.
     */
    public int lastTurnSeconds = Integer.MIN_VALUE;
    /**
     * System.currentTimeMillis() at the last sendCommand; update compares it against the 25 000 ms
     * reply limit.
     */
    public long commandSentAt;
    /**
     * currentSnapshot is what build lays out; pendingSnapshot holds the newest snapshot that
     * arrived during an animation; prevSnapshot is the snapshot shown just before the current one
     * and supplies the bar start values, swap pop-ins and link banners.
     */
    public BattleSnapshot currentSnapshot;
    public BattleSnapshot pendingSnapshot;
    public BattleSnapshot prevSnapshot;
    /**
     * Sprites of the local and opposing active beasts from the last build, used as attacker and
     * defender anchors in applySnapshot; each is null when that beast has no image.
     */
    public BattleActor myBeastView;
    public BattleActor oppBeastView;
    public PanelWidget arenaView;

    /**
     * Starts from whatever snapshot the multiplayer service already holds; this may be null, in
     * which case build shows a waiting label until the first snapshot arrives.
     */
    public BattleScreen(BeastsGame game) {
        super(game);
        this.currentSnapshot = game.multiplayer.latestSnapshot();
    }

    /**
     * Handles each message while the screen is open. ROOM_CLOSED ends the room view. A
     * battle_action reply, success or error, ends the pending command. Errors show a toast and
     * redraw the best known state. Successes that carry a snapshot go to applySnapshot.
     */
    @Override
    public final void onMessage(NetMessage message) {
        if (message != null && !this.isClosing()) {
            if ("ROOM_CLOSED".equals(message.type)) {
                this.onRoomClosed(message.code);
            } else {
                // A reply to this client's command is recognised by its action, so it releases
                // commandPending and resets the timer sentinel even when the reply is an error.
                boolean isBattleAction = "battle_action".equals(message.action);
                if (isBattleAction) {
                    this.commandPending = false;
                    this.lastTurnSeconds = Integer.MIN_VALUE;
                }

                if (message.isError()) {
                    // A toast appears only for an error about this screen's own command or for a
                    // message with no action; errors tied to other actions show no toast but still
                    // lead to the redraw below.
                    if (isBattleAction || message.action.isEmpty()) {
                        this.showError(MpText.error(message.code, this.game.multiplayer));
                    }

                    if (!this.animating) {
                        // Picks the newer of the service's latest snapshot and currentSnapshot by
                        // revision. With latest at 12 and current at 12 the current one stays;
                        // with latest at 13 it is replaced; a null latest also keeps the current
                        // one. The redraw re-enables the controls, because the command is no
                        // longer pending.
                        BattleSnapshot latest = this.game.multiplayer.latestSnapshot();
                        if (latest == null || this.currentSnapshot != null && latest.revision <= this.currentSnapshot.revision) {
                            latest = this.currentSnapshot;
                        }

                        this.renderState(latest);
                    }

                } else {
                    BattleSnapshot snapshot = message.snapshot;
                    if (snapshot != null) {
                        this.applySnapshot(snapshot);
                    } else if (isBattleAction && !this.animating) {
                        BattleSnapshot latest = this.game.multiplayer.latestSnapshot();
                        if (latest == null || this.currentSnapshot != null && latest.revision <= this.currentSnapshot.revision) {
                            latest = this.currentSnapshot;
                        }

                        this.renderState(latest);
                    }

                }
            }
        }
    }

    /**
     * Back closes the topmost layer first: an open dialog, then the result card, which is marked
     * dismissed so rebuilds keep it hidden. Only when neither is open does it ask to leave.
     */
    @Override
    public final void goBack() {
        if (this.confirmDialog != null) {
            this.dismissConfirm();
        } else if (this.resultOverlay != null) {
            if (this.resultOverlay != null) {
                this.resultOverlay.remove();
            }

            this.resultOverlay = null;
            this.resultDismissed = true;
        } else {
            this.requestLeave();
        }
    }

    /**
     * Runs once per frame; delta is not used. It enforces the 25-second reply limit and refreshes
     * the countdown.
     */
    @Override
    public final void update(float delta) {
        // Example: a command sent at t = 1 000 ms times out on the first frame after t = 26 000
        // ms. The flag is cleared so the player can act again, and the layout is rebuilt unless an
        // animation is running.
        if (this.commandPending && System.currentTimeMillis() - this.commandSentAt > 25000L) {
            this.commandPending = false;
            this.showError(Strings.get("mp.battle.no_answer"));
            if (!this.animating) {
                this.renderState(this.currentSnapshot);
            }
        }

        this.updateTurnTimer();
    }

    /**
     * Releases beast textures and effect actors after the base class has done its own cleanup.
     */
    @Override
    public final void onDispose() {
        super.onDispose();
        this.clearViews();
    }

    /**
     * Rebuilds the whole layout from currentSnapshot, top to bottom: header, arena with the
     * opponent panel, event panel and own panel, then the turn bar, then either the action
     * controls or the result buttons. Callers clear the stage first, as renderState and
     * applySnapshot do.
     */
    @Override
    public final void build() {
        this.registerListener();
        // Old sprites are disposed before buildSidePanel creates new ones, and the turn sentinel
        // is reset so the new turnLabel gets its text on the first update.
        this.clearViews();
        this.confirmDialog = null;
        this.turnLabel = null;
        this.lastTurnSeconds = Integer.MIN_VALUE;
        Table root = new Table(this.skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10.0F, 16.0F, 16.0F).padBottom(10.0F);
        this.stage.addActor(root);
        // Prefers the room code carried in the snapshot and falls back to the service's code when
        // there is no snapshot or its code is empty.
        String roomCode = this.currentSnapshot != null && !this.currentSnapshot.roomCode.isEmpty() ? this.currentSnapshot.roomCode : this.game.multiplayer.roomCode();
        root.add(UiStyles.navigationHeader(Strings.format("mp.battle.eyebrow", roomCode), Strings.get("mp.title.player_battle"), 1.08F, this.skin, new BattleStartTask(this, 1))).growX().row();
        // With no snapshot yet, the screen holds only a waiting message and the link warning.
        if (this.currentSnapshot == null) {
            Label waitingLabel = new Label(Strings.get("mp.battle.waiting_state"), this.skin, "bb-body");
            waitingLabel.setAlignment(1);
            root.add(waitingLabel).grow().center();
            this.addLinkWarning();
        } else {
            BattleSnapshot.PlayerState me = this.currentSnapshot.player(this.localPlayerId());
            BattleSnapshot.PlayerState opponent = this.currentSnapshot.opponentOf(this.localPlayerId());
            // The arena needs a snapshot that names both players, each with a non-empty team;
            // otherwise the waiting-for-opponent text at the end of this method is shown.
            if (me != null && opponent != null && !me.team.isEmpty() && !opponent.team.isEmpty()) {
                BattleSnapshot snapshot = this.currentSnapshot;
                // The arena is a Stack: the PanelWidget background is added first, with the panels
                // layered on top of it.
                Stack arenaStack = new Stack();
                this.arenaView = new PanelWidget(snapshot.arenaField, this.game.playerData.reduceMotion);
                arenaStack.add(this.arenaView);
                Table arenaContent = new Table(this.skin);
                arenaContent.pad(11.0F, 12.0F, 10.0F, 12.0F);
                // The opponent panel sits on top and the own panel at the bottom, each 126 px
                // tall, around the 96 px event panel.
                arenaContent.add(this.buildSidePanel(opponent, false)).growX().height(126.0F).row();
                Table eventPanel = new Table(this.skin);
                eventPanel.setBackground("bb-event");
                eventPanel.pad(6.0F, 10.0F, 6.0F, 10.0F);
                Table eventHeader = new Table(this.skin);
                Label fieldLabel = new Label(Strings.upper(fieldName(snapshot.arenaField)), this.skin, "bb-body");
                fieldLabel.setFontScale(0.76F);
                fieldLabel.setColor(UiStyles.typeColor(snapshot.arenaField));
                eventHeader.add(fieldLabel).expandX().left();
                // The move name appears in the header only when the last event belongs to this
                // revision and names a non-blank move; the loop stops at the first non-whitespace
                // code point, so a whitespace-only name adds nothing.
                if (isFresh(snapshot)) {
                    String lastEventMove = snapshot.lastEventMove;
                    if (lastEventMove != null) {
                        int codePoint;
                        for (int index = 0; index < lastEventMove.length(); index += Character.charCount(codePoint)) {
                            codePoint = lastEventMove.codePointAt(index);
                            if (!Character.isWhitespace(codePoint)) {
                                // Passes "CORE" as the second argument to BattleRules.move, where
                                // the move grid below passes the beast's type.
                                Label moveLabel = UiStyles.mutedLabel(this.skin, Strings.upper(BattleRules.move(snapshot.lastEventMove, "CORE").displayName()));
                                moveLabel.setFontScale(0.76F);
                                moveLabel.setEllipsis(true);
                                moveLabel.setAlignment(16);
                                eventHeader.add(moveLabel).width(150.0F).right();
                                break;
                            }
                        }
                    }
                }

                eventPanel.add(eventHeader).growX().row();
                // The actor name falls back to the "someone" text when the player is missing or
                // has a blank name. A stale event, whose lastEventRevision is set but differs from
                // the revision, counts as no event, so the default branch runs.
                String actorName = playerName(snapshot, snapshot.lastEventActorPlayerId);
                String eventType = isFresh(snapshot) && snapshot.lastEventType != null ? snapshot.lastEventType : "";
                StringBuilder eventText = new StringBuilder();
                switch (eventType) {
                    case "USE_MOVE": {
                        String moveName = BattleRules.move(snapshot.lastEventMove, "CORE").displayName();
                        if (snapshot.lastEventFizzled) {
                            eventText.append(Strings.format("mp.event.move_fizzled", actorName, moveName));
                        } else {
                            eventText.append(Strings.format("mp.event.move", actorName, moveName, snapshot.lastEventDamage));
                        }

                        // A non-blank auto-swap beast id appends a second sentence that names the
                        // target player and that beast.
                        String autoSwapBeastId = snapshot.lastEventAutoSwapBeastId;
                        int codePoint;
                        for (int index = 0; index < autoSwapBeastId.length(); index += Character.charCount(codePoint)) {
                            codePoint = autoSwapBeastId.codePointAt(index);
                            if (!Character.isWhitespace(codePoint)) {
                                eventText.append(' ').append(Strings.format("mp.event.auto_swap", playerName(snapshot, snapshot.lastEventTargetPlayerId), MultiplayerTeam.displayName(snapshot.lastEventAutoSwapBeastId)));
                                break;
                            }
                        }
                        break;
                    }
                    case "FOCUS":
                        eventText.append(Strings.format("mp.event.focus", actorName, snapshot.lastEventGain));
                        break;
                    case "SWAP":
                        // The swap text mentions SP only when the gain is positive: a gain of 2
                        // uses mp.event.swap_gain, and a gain of 0 uses the plain swap text.
                        eventText.append(snapshot.lastEventGain > 0 ? Strings.format("mp.event.swap_gain", actorName, MultiplayerTeam.displayName(snapshot.lastEventSwapBeastId), snapshot.lastEventGain) : Strings.format("mp.event.swap", actorName, MultiplayerTeam.displayName(snapshot.lastEventSwapBeastId)));
                        break;
                    case "FORFEIT":
                        eventText.append(Strings.format("mp.event.forfeit", actorName));
                        break;
                    case "TIMEOUT":
                        // A TIMEOUT event with the reason DISCONNECT reads as a disconnect; any
                        // other reason reads as a timeout.
                        eventText.append(Strings.format("DISCONNECT".equals(snapshot.lastEventReason) ? "mp.event.disconnect" : "mp.event.timeout", actorName));
                        break;
                    case "LEFT":
                        eventText.append(Strings.format("mp.event.left", actorName));
                        break;
                    case "BATTLE_STARTED":
                        eventText.append(Strings.format("mp.event.start", playerName(snapshot, snapshot.activePlayerId)));
                        break;
                    default:
                        // Unknown or stale events show the link-established text only while the
                        // battle runs; in other states the line stays empty.
                        if (snapshot.state() == RoomState.IN_BATTLE) {
                            eventText.append(Strings.get("mp.battle.link_established"));
                        }
                }

                // Damage-over-time text is added only after a move or a focus, and only when the
                // value is positive.
                if (snapshot.lastEventDotDamage > 0 && ("USE_MOVE".equals(eventType) || "FOCUS".equals(eventType))) {
                    eventText.append(' ').append(Strings.format("mp.event.dot", snapshot.lastEventDotDamage));
                }

                // When the battle is finished, the winner sentence is added if winnerPlayerId has
                // non-whitespace text, with a space before it when event text already exists.
                if (snapshot.state() == RoomState.FINISHED) {
                    String winnerPlayerId = snapshot.winnerPlayerId;
                    int codePoint;
                    for (int index = 0; index < winnerPlayerId.length(); index += Character.charCount(codePoint)) {
                        codePoint = winnerPlayerId.codePointAt(index);
                        if (!Character.isWhitespace(codePoint)) {
                            if (eventText.length() > 0) {
                                eventText.append(' ');
                            }

                            eventText.append(Strings.format("mp.event.wins", playerName(snapshot, snapshot.winnerPlayerId)));
                            break;
                        }
                    }
                }

                Label eventLabel = new Label(eventText.toString(), this.skin, "bb-body");
                eventLabel.setAlignment(1);
                eventLabel.setWrap(true);
                eventLabel.setFontScale(0.72F);
                eventPanel.add(eventLabel).growX().center().padTop(3.0F).row();
                Table chipRow = new Table(this.skin);
                // Chips summarise the last move, in this order: fizzled, critical, effectiveness,
                // field boost and inflicted status. Each appears only for a fresh USE_MOVE event.
                if (isFresh(snapshot) && "USE_MOVE".equals(snapshot.lastEventType)) {
                    if (snapshot.lastEventFizzled) {
                        chipRow.add(UiStyles.chip(Strings.upper(Strings.get("mp.battle.fizzled")), this.skin, false)).height(22.0F).padRight(3.0F);
                    }

                    if (snapshot.lastEventCritical) {
                        chipRow.add(UiStyles.chip(Strings.upper(Strings.get("mp.battle.critical")), this.skin, true)).height(22.0F).padRight(3.0F);
                    }

                    String effectivenessChip = effectivenessKey(snapshot.lastEventEffectiveness);
                    if (effectivenessChip != null) {
                        // The effectiveness chip uses the highlighted style unless it is the
                        // resisted chip.
                        chipRow.add(UiStyles.chip(Strings.upper(Strings.get(effectivenessChip)), this.skin, !"mp.battle.resisted".equals(effectivenessChip))).height(22.0F).padRight(3.0F);
                    }

                    if (snapshot.lastEventFieldBoost) {
                        chipRow.add(UiStyles.chip(Strings.upper(Strings.get("mp.battle.field_boost")), this.skin, true)).height(22.0F).padRight(3.0F);
                    }

                    String lastEventStatus = snapshot.lastEventStatus;
                    if (lastEventStatus != null) {
                        int codePoint;
                        for (int index = 0; index < lastEventStatus.length(); index += Character.charCount(codePoint)) {
                            codePoint = lastEventStatus.codePointAt(index);
                            if (!Character.isWhitespace(codePoint)) {
                                chipRow.add(UiStyles.chip(Strings.upper(KeyBuilder.label("status.", snapshot.lastEventStatus)), this.skin, true)).height(22.0F);
                                break;
                            }
                        }
                    }
                }

                // If no chip was added, a short hint for the current field replaces the row, so
                // the event panel always has a second line.
                if (chipRow.getChildren().size > 0) {
                    eventPanel.add(chipRow).growX().center().padTop(3.0F).row();
                } else {
                    Label fieldHintLabel = UiStyles.mutedLabel(this.skin, KeyBuilder.fieldHint(snapshot.arenaField));
                    fieldHintLabel.setAlignment(1);
                    fieldHintLabel.setFontScale(0.66F);
                    fieldHintLabel.setEllipsis(true);
                    eventPanel.add(fieldHintLabel).growX().center().padTop(2.0F).row();
                }

                arenaContent.add(eventPanel).growX().height(96.0F).padTop(4.0F).padBottom(4.0F).row();
                arenaContent.add(this.buildSidePanel(me, true)).growX().height(126.0F).row();
                arenaStack.add(arenaContent);
                Table arenaFrame = new Table(this.skin);
                // Only five known field names get their own frame background; all others use the
                // neutral one. For example, " Ember " trims and lowercases to "ember" and gives
                // "bb-field-ember", while a null field becomes "" and gives "bb-field-neutral".
                String fieldKey = snapshot.arenaField == null ? "" : snapshot.arenaField.trim().toLowerCase(Locale.ROOT);
                String frameBackground;
                switch (fieldKey) {
                    case "mystic":
                    case "static":
                    case "aqua":
                    case "ember":
                    case "flora":
                        frameBackground = "bb-field-" + fieldKey;
                        break;
                    default:
                        frameBackground = "bb-field-neutral";
                }

                arenaFrame.setBackground(frameBackground);
                arenaFrame.pad(2.0F);
                arenaFrame.add(arenaStack).grow();
                root.add(arenaFrame).growX().height(372.0F).padTop(8.0F).row();
                // The turn bar is highlighted only when it is the local player's turn and no
                // command is pending.
                boolean inBattle = this.currentSnapshot.state() == RoomState.IN_BATTLE;
                boolean myTurn = inBattle && this.localPlayerId().equals(this.currentSnapshot.activePlayerId);
                Table turnBar = new Table(this.skin);
                turnBar.setBackground(myTurn && !this.commandPending ? "bb-accent-dark" : "bb-event");
                this.turnLabel = new Label("", this.skin, myTurn && !this.commandPending ? "bb-accent-text" : "bb-muted");
                this.turnLabel.setAlignment(1);
                this.turnLabel.setFontScale(0.76F);
                turnBar.add(this.turnLabel).growX().center();
                // During battle the label gets its countdown right away; outside battle it shows
                // the completion text.
                if (inBattle) {
                    this.updateTurnTimer();
                } else {
                    this.turnLabel.setText(Strings.upper(Strings.get("mp.result.complete")));
                }

                root.add(turnBar).growX().height(40.0F).padTop(7.0F).row();
                // The turn prompt is scheduled once per screen, 0.1 s after the first in-battle
                // layout, through a BattleStartTask with argument 2.
                if (inBattle && !this.turnPromptShown) {
                    this.turnPromptShown = true;
                    this.stage.addAction(Actions.sequence(Actions.delay(0.1F), Actions.run(new BattleStartTask(this, 2))));
                }

                // Action controls exist only during battle. A finished battle shows result buttons
                // instead, and any other state shows neither.
                if (inBattle) {
                    Table actionPanel = new Table(this.skin);
                    BattleSnapshot.BeastState activeBeast = me.active();
                    // myBeast and opponentBeast are null when their ids are missing from
                    // ResourceLoader.beasts; they are passed on as they are to the effectiveness
                    // lookup and the move listener.
                    Beast myBeast = ResourceLoader.beasts.get(activeBeast.beastId);
                    BattleSnapshot.BeastState opponentActive = opponent.active();
                    Beast opponentBeast = opponentActive == null ? null : ResourceLoader.beasts.get(opponentActive.beastId);
                    boolean canAct = myTurn && !this.commandPending;
                    Table moveGrid = new Table(this.skin);

                    // Four fixed slots form a 2x2 grid of 172x78 cells. Slots beyond the beast's
                    // move count become empty cells so the grid keeps its shape, and a row break
                    // follows slots 1 and 3.
                    for (int slot = 0; slot < 4; ++slot) {
                        if (slot < activeBeast.moves.size()) {
                            BattleSnapshot.MoveInfo info = activeBeast.moves.get(slot);
                            // Looks up the local definition with the beast's type, or with "CORE"
                            // when the beast is unknown; server fields override parts of it below.
                            MoveDefinition baseMove = BattleRules.move(info.name, myBeast == null ? "CORE" : myBeast.type);
                            MoveDefinition.Role role = baseMove.role;

                            try {
                                // Uses the server's role when it is non-blank and names a Role in
                                // any letter case, so "attack" becomes Role.valueOf("ATTACK"). An
                                // unknown name throws IllegalArgumentException, and the catch
                                // keeps the local role.
                                String infoRole = info.role;
                                if (infoRole != null) {
                                    int codePoint;
                                    for (int index = 0; index < infoRole.length(); index += Character.charCount(codePoint)) {
                                        codePoint = infoRole.codePointAt(index);
                                        if (!Character.isWhitespace(codePoint)) {
                                            role = MoveDefinition.Role.valueOf(info.role.toUpperCase(Locale.ROOT));
                                            break;
                                        }
                                    }
                                }
                            } catch (IllegalArgumentException ex) {
                                role = baseMove.role;
                            }

                            // the server's move data wins over the local definition where it is set
                            String moveType = baseMove.type;
                            String infoType = info.type;
                            if (infoType != null) {
                                int codePoint;
                                for (int index = 0; index < infoType.length(); index += Character.charCount(codePoint)) {
                                    codePoint = infoType.codePointAt(index);
                                    if (!Character.isWhitespace(codePoint)) {
                                        moveType = info.type;
                                        break;
                                    }
                                }
                            }

                            // Server power and cost are used only when positive; 0 or below falls
                            // back to the local values, so info.cost 0 with a local cost of 3
                            // keeps 3. Status chance, status, description, visual and field
                            // affinity always come from the local definition.
                            MoveDefinition move = new MoveDefinition(info.name, moveType, role, info.power > 0 ? info.power : baseMove.power, info.cost > 0 ? info.cost : baseMove.staminaCost, baseMove.statusChance, baseMove.status, baseMove.shortDescription, baseMove.visualEffect, baseMove.fieldAffinity);
                            // A move is usable only on the local turn, with no command pending,
                            // and with stamina at or above its cost; stamina 3 against a cost of 4
                            // disables it.
                            boolean canAfford = activeBeast.stamina >= move.staminaCost;
                            boolean enabled = canAct && canAfford;
                            String arenaField = this.currentSnapshot.arenaField;
                            // Six known move types get matching button styles; any other type,
                            // including null, uses bb-move-core.
                            String typeKey = move.type == null ? "core" : move.type.trim().toLowerCase(Locale.ROOT);
                            String styleName;
                            switch (typeKey) {
                                case "variable":
                                case "bit":
                                case "byte":
                                case "data":
                                case "pulse":
                                case "virus":
                                    styleName = "bb-move-" + typeKey;
                                    break;
                                default:
                                    styleName = "bb-move-core";
                            }

                            Button.ButtonStyle moveStyle = this.skin.get(styleName, TextButton.TextButtonStyle.class);
                            Button moveButton = new Button(moveStyle);
                            moveButton.pad(7.0F, 9.0F, 6.0F, 9.0F);
                            Table moveContent = new Table(this.skin);
                            Label nameLabel = new Label(Strings.upper(move.displayName()), this.skin, "bb-body");
                            nameLabel.setFontScale(0.76F);
                            nameLabel.setEllipsis(true);
                            moveContent.add(nameLabel).growX().left().minWidth(0.0F).row();
                            Label statsLabel = new Label(KeyBuilder.label("type.", move.type) + " · " + KeyBuilder.label("role.", move.role.name()) + "  " + Strings.format("mp.battle.pwr", move.power), this.skin, "bb-muted");
                            statsLabel.setFontScale(0.68F);
                            statsLabel.setEllipsis(true);
                            moveContent.add(statsLabel).growX().left().minWidth(0.0F).padTop(2.0F).row();
                            String detail;
                            // An unaffordable move shows its cost and the need-SP note in amber.
                            // An affordable one shows its cost, its expected effectiveness against
                            // the opposing beast, and a field-up note when the field power
                            // modifier is above 1.05.
                            if (!canAfford) {
                                detail = AlphanumericFieldFilter.appendStrings(Strings.format("mp.battle.sp_cost", move.staminaCost), " · ", Strings.get("mp.battle.need_sp"));
                            } else {
                                String costAndEffect = AlphanumericFieldFilter.appendStrings(Strings.format("mp.battle.sp_cost", move.staminaCost), " · ", Strings.get(effectivenessLabel(TypeEffectiveness.getEffectiveness(myBeast, move, opponentBeast))));
                                detail = BattleRules.fieldPowerModifier(move, arenaField) > 1.05F ? AlphanumericFieldFilter.appendStrings(costAndEffect, " · ", Strings.get("mp.battle.field_up")) : costAndEffect;
                            }

                            Label detailLabel = new Label(detail, this.skin, canAfford ? "bb-body" : "bb-muted");
                            detailLabel.setFontScale(0.66F);
                            detailLabel.setEllipsis(true);
                            if (!canAfford) {
                                detailLabel.setColor(UiStyles.AMBER);
                            }

                            moveContent.add(detailLabel).growX().left().minWidth(0.0F).padTop(2.0F).row();
                            moveButton.add(moveContent).grow().minWidth(0.0F);
                            moveButton.setDisabled(!enabled);
                            // Disabled moves also fade their content to half alpha, on top of the
                            // disabled button style.
                            if (!enabled) {
                                moveContent.getColor().a = 0.5F;
                            }

                            // A one-element array gives the listener a long that it can update
                            // through the shared reference.
                            long[] pressStart = new long[]{0L};
                            moveButton.addListener(new MultiplayerMoveDetailListener(this, pressStart, move, myBeast, opponentBeast, arenaField, moveButton, slot));
                            moveGrid.add(moveButton).width(172.0F).height(78.0F).pad(3.0F);
                        } else {
                            moveGrid.add().width(172.0F).height(78.0F).pad(3.0F);
                        }

                        if (slot % 2 == 1) {
                            moveGrid.row();
                        }
                    }

                    actionPanel.add(moveGrid).growX().row();
                    Label hintLabel = UiStyles.mutedLabel(this.skin, Strings.get("mp.battle.hold_hint"));
                    hintLabel.setAlignment(1);
                    hintLabel.setFontScale(0.66F);
                    hintLabel.setWrap(true);
                    actionPanel.add(hintLabel).growX().padTop(1.0F).padBottom(2.0F).row();
                    Table sideActions = new Table(this.skin);
                    TextButton focusButton = UiStyles.secondaryButton(this.skin, Strings.get("mp.battle.focus"));
                    focusButton.getLabel().setFontScale(0.76F);
                    focusButton.getLabel().setAlignment(1);
                    focusButton.setDisabled(!canAct);
                    focusButton.addListener(new FocusButtonListener(this, focusButton));
                    TextButton swapButton = UiStyles.secondaryButton(this.skin, Strings.get("mp.battle.swap"));
                    swapButton.getLabel().setFontScale(0.76F);
                    swapButton.getLabel().setAlignment(1);
                    // Swap starts disabled and is enabled only when the player can act and at
                    // least one team member other than the active one is not knocked out. For a
                    // team of three with index 0 active and index 2 knocked out, benchAlive is 1
                    // and swap is enabled.
                    boolean swapDisabled = true;
                    if (canAct) {
                        int benchAlive = 0;

                        for (int index = 0; index < me.team.size(); ++index) {
                            if (index != me.activeTeamIndex && !me.team.get(index).knockedOut) {
                                ++benchAlive;
                            }
                        }

                        swapDisabled = benchAlive == 0;
                    }

                    swapButton.setDisabled(swapDisabled);
                    swapButton.addListener(new TeamSwitchListener(this, swapButton, me));
                    sideActions.add(focusButton).growX().uniformX().height(48.0F).padRight(3.0F);
                    sideActions.add(swapButton).growX().uniformX().height(48.0F).padLeft(3.0F);
                    actionPanel.add(sideActions).growX().padTop(2.0F).row();
                    TextButton forfeitButton = UiStyles.ghostButton(this.skin, Strings.upper(Strings.get("mp.battle.forfeit")));
                    // Forfeit stays available during the opponent's turn and is disabled only
                    // while a command is pending.
                    forfeitButton.setDisabled(this.commandPending);
                    forfeitButton.getLabel().setFontScale(0.76F);
                    forfeitButton.addListener(new ForfeitButtonListener(this, forfeitButton));
                    UiStyles.fitButtonLabel(forfeitButton, 150.0F);
                    actionPanel.add(forfeitButton).width(150.0F).height(44.0F).center().padTop(2.0F).row();
                    root.add(actionPanel).growX().padTop(6.0F).row();
                } else if (this.currentSnapshot.state() == RoomState.FINISHED) {
                    Table resultActions = new Table(this.skin);
                    TextButton showButton = UiStyles.secondaryButton(this.skin, Strings.upper(Strings.get("mp.result.show")));
                    showButton.addListener(new BattleButtonListener(this, 0));
                    UiStyles.fitButtonLabel(showButton, 358.0F);
                    resultActions.add(showButton).growX().height(54.0F).row();
                    TextButton newBattleButton = UiStyles.ghostButton(this.skin, Strings.upper(Strings.get("mp.result.new_battle")));
                    newBattleButton.addListener(new BattleButtonListener(this, 1));
                    UiStyles.fitButtonLabel(newBattleButton, 358.0F);
                    resultActions.add(newBattleButton).growX().height(48.0F).padTop(8.0F).row();
                    AlphanumericFieldFilter.addGrowX(root, resultActions, 10.0F);
                    // After the stage is cleared, the result card needs restoring: it stays hidden
                    // if dismissed, is re-added if it already exists, and otherwise is scheduled
                    // once after 0.24 s (0.05 s with reduced motion).
                    if (this.resultDismissed) {
                        this.resultOverlay = null;
                    } else if (this.resultOverlay != null) {
                        this.stage.addActor(this.resultOverlay);
                    } else if (!this.resultShown) {
                        this.resultShown = true;
                        this.stage.addAction(Actions.sequence(Actions.delay(this.game.playerData.reduceMotion ? 0.05F : 0.24F), Actions.run(new BattleSnapshotTask(this, snapshot, 4))));
                    }
                }

                // Link banners appear only after a real transition, meaning a previous snapshot
                // exists and no animation is running; showLinkBanner itself checks whether the
                // active beast changed.
                if (this.prevSnapshot != null && !this.animating) {
                    this.showLinkBanner(me, true);
                    this.showLinkBanner(opponent, false);
                }

                this.addLinkWarning();
            } else {
                Label waitingLabel = new Label(Strings.get("mp.battle.waiting_opponent"), this.skin, "bb-body");
                waitingLabel.setAlignment(1);
                root.add(waitingLabel).grow().center();
                this.addLinkWarning();
            }
        }
    }

    /**
     * Makes a snapshot current, rebuilds the stage from it, then handles any queued snapshot. The
     * former current snapshot becomes prevSnapshot, except when the same object is rendered again;
     * then prevSnapshot equals it, every bar starts at its final value, and a plain refresh
     * animates nothing.
     */
    public final void renderState(BattleSnapshot snapshot) {
        if (!this.isClosing()) {
            this.prevSnapshot = snapshot == this.currentSnapshot ? snapshot : this.currentSnapshot;
            this.currentSnapshot = snapshot;
            // Clearing animating here ends the animation state even if effects are still on stage;
            // the queued-snapshot check below relies on it being false.
            this.animating = false;
            // an open leave confirmation survives the rebuild
            Table openConfirm = null;
            // Only a leave confirmation, tagged "confirm" by requestLeave, is remembered; any
            // other dialog is lost when the stage is cleared.
            if (this.confirmDialog != null && "confirm".equals(((Actor) this.confirmDialog).getUserObject())) {
                openConfirm = this.confirmDialog;
            }

            this.stage.clear();
            this.build();
            // The confirmation is restored only while the battle is still running; build has
            // already set confirmDialog to null, so it is assigned again here.
            if (openConfirm != null && this.currentSnapshot != null && this.currentSnapshot.state() == RoomState.IN_BATTLE) {
                this.stage.addActor(openConfirm);
                this.confirmDialog = openConfirm;
            }

            // A queued snapshot newer than the one just shown goes through applySnapshot, which
            // may start its animation; an older or equal one is dropped. With current at revision
            // 8, a pending 9 is applied and a pending 8 is discarded.
            if (this.pendingSnapshot != null && this.currentSnapshot != null && this.pendingSnapshot.revision > this.currentSnapshot.revision) {
                BattleSnapshot queued = this.pendingSnapshot;
                this.pendingSnapshot = null;
                this.applySnapshot(queued);
            } else {
                this.pendingSnapshot = null;
            }

        }
    }

    /**
     * Entry point for new snapshots. The first one is built directly. Older or equal revisions are
     * ignored. During an animation only the newest is kept. Otherwise an animation for the last
     * event starts, or the snapshot is rendered at once.
     */
    public final void applySnapshot(BattleSnapshot snapshot) {
        if (snapshot != null) {
            BattleSnapshot previous = this.currentSnapshot;
            if (previous == null) {
                this.prevSnapshot = null;
                this.currentSnapshot = snapshot;
                this.stage.clear();
                this.build();
            } else if (snapshot.revision > previous.revision) {
                if (this.animating) {
                    // snapshots arriving mid-animation are applied once it finishes
                    if (this.pendingSnapshot == null || snapshot.revision > this.pendingSnapshot.revision) {
                        this.pendingSnapshot = snapshot;
                    }

                } else {
                    // Any dialog other than the leave confirmation is closed before the animation
                    // begins.
                    if (this.confirmDialog != null && !"confirm".equals(((Actor) this.confirmDialog).getUserObject())) {
                        this.dismissConfirm();
                    }

                    // The new snapshot is not current yet: the animations use the views of the old
                    // layout and hand the snapshot on to a scheduled BattleSnapshotTask.
                    this.animating = true;
                    // A stale event, whose lastEventRevision is set but differs from the revision,
                    // skips the animation and renders directly.
                    if (previous != null && snapshot.revision > previous.revision && isFresh(snapshot)) {
                        String eventType = snapshot.lastEventType == null ? "" : snapshot.lastEventType;
                        switch (eventType) {
                            case "USE_MOVE": {
                                // Both sprites are needed to draw the hit; if either beast had no
                                // image, the snapshot is rendered without animation.
                                if (this.myBeastView != null && this.oppBeastView != null) {
                                    boolean mine = this.localPlayerId().equals(snapshot.lastEventActorPlayerId);
                                    BattleActor attacker = mine ? this.myBeastView : this.oppBeastView;
                                    BattleActor defender = mine ? this.oppBeastView : this.myBeastView;
                                    String playerId = this.localPlayerId();
                                    // The target is the beast that was active on the defending
                                    // side before the move, looked up by id in the new snapshot,
                                    // so it is still found when the new snapshot's active member
                                    // is a different one.
                                    BattleSnapshot.PlayerState defenderBefore = mine ? previous.opponentOf(playerId) : previous.player(playerId);
                                    playerId = this.localPlayerId();
                                    BattleSnapshot.PlayerState defenderAfter = mine ? snapshot.opponentOf(playerId) : snapshot.player(playerId);
                                    BattleSnapshot.BeastState targetBefore = defenderBefore == null ? null : defenderBefore.active();
                                    BattleSnapshot.BeastState target = null;
                                    if (targetBefore != null && defenderAfter != null) {
                                        target = findBeast(defenderAfter, targetBefore.beastId);
                                    }

                                    int damage = Math.max(0, snapshot.lastEventDamage);
                                    // The effect path runs in stage coordinates from just right of
                                    // the attacker's centre (55% of its width) to just left of the
                                    // defender's (45%), both at 52% of the height.
                                    Vector2 from = attacker.localToStageCoordinates(new Vector2(attacker.getWidth() * 0.55F, attacker.getHeight() * 0.52F));
                                    Vector2 to = defender.localToStageCoordinates(new Vector2(defender.getWidth() * 0.45F, defender.getHeight() * 0.52F));
                                    // The visual falls back to CORE_STRIKE when the event carries
                                    // no non-blank visual.
                                    String visual = "CORE_STRIKE";
                                    String lastEventVisual = snapshot.lastEventVisual;
                                    if (lastEventVisual != null) {
                                        int codePoint;
                                        for (int index = 0; index < lastEventVisual.length(); index += Character.charCount(codePoint)) {
                                            codePoint = lastEventVisual.codePointAt(index);
                                            if (!Character.isWhitespace(codePoint)) {
                                                visual = snapshot.lastEventVisual;
                                                break;
                                            }
                                        }
                                    }

                                    // A knocked-out attacker skips the attack pose. Any other
                                    // attacker lunges 9 px and back over 0.23 s, and a flipped
                                    // sprite lunges the other way, by -9 px.
                                    if (attacker.state != BattleActor.ActorState.KO) {
                                        attacker.state = BattleActor.ActorState.ATTACK;
                                        attacker.stateDuration = 0.48F;
                                        attacker.stateTime = 0.0F;
                                        attacker.frameIndex = 0;
                                        float lunge = attacker.flipped ? -9.0F : 9.0F;
                                        attacker.addAction(Actions.sequence(Actions.moveBy(lunge, 0.0F, 0.08F), Actions.moveBy(-lunge, 0.0F, 0.15F)));
                                    }

                                    // A fizzled move shows floating text on the attacker and no
                                    // projectile, then schedules the follow-up after 0.45 s (0.15
                                    // s with reduced motion).
                                    if (snapshot.lastEventFizzled) {
                                        this.floatText(attacker, Strings.upper(Strings.get("mp.battle.fizzled")), UiStyles.TEXT_MUTED, 0.7F, 0.0F);
                                        this.stage.addAction(Actions.sequence(Actions.delay(this.game.playerData.reduceMotion ? 0.15F : 0.45F), Actions.run(new BattleSnapshotTask(this, snapshot, 1))));
                                    } else {
                                        // The effect is tracked in effectViews so clearViews can
                                        // remove it if the stage is rebuilt mid-flight. It travels
                                        // for 0.3 s (0.12 s reduced) while growing to 54x35, runs
                                        // the hit task with the defender, damage and target, fades
                                        // for 0.09 s, then removes itself through ActorRemoveTask.
                                        MoveEffectActor effect = new MoveEffectActor(visual, false);
                                        this.effectViews.add(effect);
                                        effect.setPosition(from.x - effect.getWidth() * 0.5F, from.y - effect.getHeight() * 0.5F);
                                        this.stage.addActor(effect);
                                        float travel = this.game.playerData.reduceMotion ? 0.12F : 0.3F;
                                        effect.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(to.x - effect.getWidth() * 0.5F, to.y - effect.getHeight() * 0.5F, travel), Actions.sizeTo(54.0F, 35.0F, travel)), Actions.run(new BattleHitTask(this, defender, visual, to, damage, snapshot, target, mine)), Actions.fadeOut(0.09F), Actions.run(new ActorRemoveTask(this, effect, 1))));
                                        // This follow-up is timed on the stage, apart from the
                                        // effect, at 0.72 s (0.24 s reduced), so it comes after
                                        // the effect's travel and fade: 0.3 + 0.09 s, or 0.12 +
                                        // 0.09 s.
                                        this.stage.addAction(Actions.sequence(Actions.delay(this.game.playerData.reduceMotion ? 0.24F : 0.72F), Actions.run(new BattleSnapshotTask(this, snapshot, 2))));
                                    }
                                } else {
                                    this.renderState(snapshot);
                                }
                                break;
                            }
                            case "FOCUS": {
                                // Focus shows the SP gain, with negative values shown as 0, above
                                // the focused beast together with a brief colour tint back to
                                // white. It vibrates only for the local player's own focus and
                                // follows up after 0.38 s (0.05 s reduced).
                                boolean mine = this.localPlayerId().equals(snapshot.lastEventActorPlayerId);
                                BattleActor focused = mine ? this.myBeastView : this.oppBeastView;
                                int gain = Math.max(0, snapshot.lastEventGain);
                                if (focused != null) {
                                    this.floatText(focused, Strings.format("mp.battle.sp_gain", gain), UiStyles.HIGHLIGHT, 0.76F, 0.0F);
                                    focused.addAction(Actions.sequence(Actions.color(Color.valueOf("BFF6FF"), 0.08F), Actions.color(Color.WHITE, 0.18F)));
                                }

                                if (this.game.playerData.vibrationEnabled && mine) {
                                    this.game.worldService.platform().pulse(18, 0.25F);
                                }

                                this.stage.addAction(Actions.sequence(Actions.delay(!this.game.playerData.reduceMotion ? 0.38F : 0.05F), Actions.run(new BattleSnapshotTask(this, snapshot, 3))));
                                break;
                            }
                            case "SWAP": {
                                // A swap with no sprite on that side renders immediately.
                                // Otherwise the outgoing beast shrinks to 35% and fades over 0.2 s
                                // unless motion is reduced, and the follow-up runs after 0.26 s
                                // (0.05 s reduced); the incoming beast's pop-in comes from
                                // buildSidePanel comparing against prevSnapshot.
                                boolean mine = this.localPlayerId().equals(snapshot.lastEventActorPlayerId);
                                BattleActor swapped = mine ? this.myBeastView : this.oppBeastView;
                                if (swapped == null) {
                                    this.renderState(snapshot);
                                    break;
                                }

                                if (!this.game.playerData.reduceMotion) {
                                    swapped.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0.35F, 0.35F, 0.2F), Actions.fadeOut(0.2F)), Actions.run(new NoOpRunnable())));
                                }

                                if (this.game.playerData.vibrationEnabled && mine) {
                                    this.game.worldService.platform().pulse(22, 0.32F);
                                }

                                this.stage.addAction(Actions.sequence(Actions.delay(!this.game.playerData.reduceMotion ? 0.26F : 0.05F), Actions.run(new BattleSnapshotTask(this, snapshot, 0))));
                                break;
                            }
                            // Other event types have no animation and render at once.
                            default:
                                this.renderState(snapshot);
                        }

                    } else {
                        this.renderState(snapshot);
                    }
                }
            }
        }
    }

    /**
     * The local player's id from the multiplayer service, compared with snapshot ids to tell the
     * own side from the opponent's.
     */
    public final String localPlayerId() {
        return this.game.multiplayer.playerId();
    }

    public final void clearViews() {
        Iterator iterator = this.beastViews.iterator();

        while (iterator.hasNext()) {
            BattleActor view = (BattleActor) iterator.next();
            // Each sprite's texture is disposed here, so the views must not be used again after
            // this call.
            view.texture.dispose();
        }

        this.beastViews.clear();
        this.myBeastView = null;
        this.oppBeastView = null;
        // The removal loop walks a copy, so changes to effectViews made during the removals cannot
        // disturb the iteration.
        iterator = (new ArrayList(this.effectViews)).iterator();

        while (iterator.hasNext()) {
            MoveEffectActor effect = (MoveEffectActor) iterator.next();
            effect.remove();
        }

        this.effectViews.clear();
        if (this.arenaView != null) {
            this.arenaView = null;
        }

    }

    public final void dismissConfirm() {
        if (this.confirmDialog != null) {
            this.confirmDialog.remove();
            this.confirmDialog = null;
        }

    }

    /**
     * Opens a full-screen dim layer that takes touches and becomes confirmDialog; any earlier
     * dialog is closed first, so at most one exists at a time.
     */
    public final Table createDim() {
        this.dismissConfirm();
        Table dim = new Table(this.skin);
        dim.setFillParent(true);
        dim.setBackground("bb-dim");
        dim.setTouchable(Touchable.enabled);
        this.stage.addActor(dim);
        this.confirmDialog = dim;
        return dim;
    }

    /**
     * Leaving during a running battle in an existing room asks for confirmation first; in any
     * other case the screen leaves at once.
     */
    public final void requestLeave() {
        if (this.currentSnapshot != null && this.currentSnapshot.state() == RoomState.IN_BATTLE && this.game.multiplayer.hasRoom()) {
            this.showConfirm("mp.confirm.leave_title", "mp.confirm.leave_body", "mp.confirm.leave", new BattleStartTask(this, 0));
            // The tag lets renderState keep this dialog across rebuilds, and lets applySnapshot
            // leave it open when an animation starts.
            if (this.confirmDialog != null) {
                ((Actor) this.confirmDialog).setUserObject("confirm");
            }
        } else {
            this.leaveBattle();
        }

    }

    /**
     * Builds a card with a title, a body, a primary stay button and a coral confirm button on a
     * new dim layer, centred at 310 px wide.
     */
    public final void showConfirm(String titleKey, String bodyKey, String confirmKey, Runnable onConfirm) {
        Table dim = this.createDim();
        Skin skin = this.skin;
        Table card = UiStyles.cardTable(skin);
        Label titleLabel = UiStyles.largeLabel(skin, Strings.get(titleKey));
        titleLabel.setAlignment(1);
        titleLabel.setWrap(true);
        card.add(titleLabel).growX().center().row();
        Label bodyLabel = UiStyles.mutedLabel(skin, Strings.get(bodyKey));
        bodyLabel.setWrap(true);
        bodyLabel.setAlignment(1);
        bodyLabel.setFontScale(0.84F);
        card.add(bodyLabel).growX().center().padTop(8.0F).row();
        TextButton stayButton = UiStyles.primaryButton(skin, Strings.upper(Strings.get("mp.confirm.stay")));
        stayButton.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                BattleScreen.this.dismissConfirm();
            }
        });
        UiStyles.fitButtonLabel(stayButton, 282.0F);
        card.add(stayButton).growX().height(52.0F).padTop(14.0F).row();
        TextButton confirmButton = UiStyles.ghostButton(skin, Strings.upper(Strings.get(confirmKey)));
        confirmButton.getLabel().setColor(UiStyles.CORAL);
        confirmButton.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                // The dialog is closed before the callback runs, so a dialog that the callback
                // opens itself is not removed straight afterwards.
                BattleScreen.this.dismissConfirm();
                onConfirm.run();
            }
        });
        UiStyles.fitButtonLabel(confirmButton, 282.0F);
        card.add(confirmButton).growX().height(48.0F).padTop(8.0F).row();
        dim.add(card).width(310.0F).center();
    }

    /**
     * Returns a bar that slides from fromValue to toValue. The first setValue runs before the
     * animation duration is set, so the bar jumps straight to the start value, and only the second
     * call animates. With HP 40 going to 25 out of 60, the bar shows 40 and slides to 25 over 0.3
     * s. A maxValue of 0 still gives a 0..1 range.
     */
    public final ProgressBar createBar(String styleName, int fromValue, int toValue, int maxValue) {
        ProgressBar bar = new ProgressBar(0.0F, Math.max(1, maxValue), 1.0F, false, this.skin, styleName);
        bar.setValue(Math.max(0, fromValue));
        bar.setAnimateDuration(this.game.playerData.reduceMotion ? 0.0F : 0.3F);
        bar.setValue(Math.max(0, toValue));
        return bar;
    }

    /**
     * Builds one side's panel with sprite, name, team pips, HP and SP bars and a status chip. It
     * also registers the sprite in beastViews and sets myBeastView or oppBeastView. A player with
     * no active beast gives an empty table.
     */
    public final Table buildSidePanel(BattleSnapshot.PlayerState player, boolean isMine) {
        Skin skin = this.skin;
        Table panel = new Table(skin);
        BattleSnapshot.BeastState active = player.active();
        if (active != null) {
            Beast beast = ResourceLoader.beasts.get(active.beastId);
            BattleActor beastView = null;
            String playerId = player.playerId;
            // A sprite is made only for a known beast with a non-blank image, loaded from under
            // "beasts/"; otherwise the panel is text only and the matching view field stays null
            // from clearViews.
            if (beast != null) {
                String image = beast.image;
                if (image != null) {
                    int codePoint;
                    for (int index = 0; index < image.length(); index += Character.charCount(codePoint)) {
                        codePoint = image.codePointAt(index);
                        if (!Character.isWhitespace(codePoint)) {
                            beastView = new BattleActor(AlphanumericFieldFilter.concatStrings("beasts/", beast.image), !isMine);
                            this.beastViews.add(beastView);
                            if (isMine) {
                                this.myBeastView = beastView;
                            } else {
                                this.oppBeastView = beastView;
                            }

                            beastView.setKnockedOut(active.knockedOut);
                            String beastId = active.beastId;
                            if (this.prevSnapshot != null) {
                                BattleSnapshot.PlayerState previousPlayer = this.prevSnapshot.player(playerId);
                                BattleSnapshot.BeastState previousActive = previousPlayer == null ? null : previousPlayer.active();
                                // a beast that just came in pops into view
                                if (previousActive != null && !previousActive.beastId.equals(beastId) && !active.knockedOut && !this.game.playerData.reduceMotion) {
                                    // The incoming beast starts at 56% size and invisible, then
                                    // grows to full size in 0.28 s, fades in over 0.22 s and rises
                                    // 8 px.
                                    beastView.setScale(0.56F);
                                    beastView.getColor().a = 0.0F;
                                    beastView.addAction(Actions.parallel(Actions.scaleTo(1.0F, 1.0F, 0.28F), Actions.fadeIn(0.22F), Actions.moveBy(0.0F, 8.0F, 0.2F)));
                                }
                            }
                            break;
                        }
                    }
                }
            }

            Table info = new Table(skin);
            Table header = new Table(skin);
            Label ownerLabel = new Label(Strings.format(isMine ? "mp.battle.you" : "mp.battle.rival", player.displayName), skin, isMine ? "bb-accent-text" : "bb-body");
            ownerLabel.setFontScale(0.76F);
            ownerLabel.setEllipsis(true);
            header.add(ownerLabel).expandX().fillX().left().minWidth(0.0F);
            Table pips = new Table(skin);

            // One 8 px pip per team member. The KO state takes priority over active, so a
            // knocked-out active beast shows the KO pip.
            for (int index = 0; index < player.team.size(); ++index) {
                BattleSnapshot.BeastState member = player.team.get(index);
                Table pip = new Table(skin);
                if (member.knockedOut) {
                    pip.setBackground("bb-pip-ko");
                } else if (index == player.activeTeamIndex) {
                    pip.setBackground("bb-pip-active");
                } else {
                    pip.setBackground("bb-pip-alive");
                }

                pips.add(pip).size(8.0F).padLeft(index == 0 ? 0.0F : 4.0F);
            }

            header.add(pips).right().padLeft(4.0F);
            info.add(header).growX().left().row();
            Label nameLabel = UiStyles.largeLabel(skin, MultiplayerTeam.displayName(active.beastId));
            nameLabel.setFontScale(0.91F);
            nameLabel.setEllipsis(true);
            info.add(nameLabel).growX().left().padTop(2.0F).minWidth(0.0F).row();
            if (beast != null) {
                Label traitsLabel = UiStyles.mutedLabel(skin, KeyBuilder.label("type.", beast.type) + " · " + KeyBuilder.label("process.", ProcessClassRules.of(beast)) + " · " + passiveText(beast));
                traitsLabel.setFontScale(0.76F);
                traitsLabel.setEllipsis(true);
                info.add(traitsLabel).growX().left().padTop(1.0F).minWidth(0.0F).row();
            }

            playerId = player.playerId;
            String activeId = active.beastId;
            // The HP bar starts from the same beast's HP in prevSnapshot, found by id anywhere in
            // that player's team, so damage slides down. A beast absent before starts at its
            // current HP and does not animate.
            int startValue = active.hp;
            if (this.prevSnapshot != null) {
                BattleSnapshot.PlayerState previousPlayer = this.prevSnapshot.player(playerId);
                BattleSnapshot.BeastState previousBeast = findBeast(previousPlayer, activeId);
                if (previousBeast != null) {
                    startValue = previousBeast.hp;
                }
            }

            info.add(this.createBar("default-horizontal", startValue, active.hp, active.maxHp)).growX().height(8.0F).padTop(5.0F).row();
            Label hpLabel = UiStyles.mutedLabel(skin, Strings.format("mp.battle.hp", active.hp, active.maxHp));
            hpLabel.setFontScale(0.76F);
            info.add(hpLabel).growX().left().padTop(2.0F).row();
            playerId = player.playerId;
            activeId = active.beastId;
            // Stamina uses the same lookup for its start value, so SP spent or gained slides as
            // well.
            startValue = active.stamina;
            if (this.prevSnapshot != null) {
                BattleSnapshot.PlayerState previousPlayer = this.prevSnapshot.player(playerId);
                BattleSnapshot.BeastState previousBeast = findBeast(previousPlayer, activeId);
                if (previousBeast != null) {
                    startValue = previousBeast.stamina;
                }
            }

            info.add(this.createBar("bb-sp-horizontal", startValue, active.stamina, active.maxStamina)).growX().height(5.0F).padTop(4.0F).row();
            Table statusRow = new Table(skin);
            Label spLabel = UiStyles.mutedLabel(skin, Strings.format("mp.battle.sp", active.stamina, active.maxStamina));
            spLabel.setFontScale(0.76F);
            statusRow.add(spLabel).expandX().left();
            boolean hasStatus = false;
            String status = active.status;
            if (status != null) {
                int codePoint;
                for (int index = 0; index < status.length(); index += Character.charCount(codePoint)) {
                    codePoint = status.codePointAt(index);
                    if (!Character.isWhitespace(codePoint)) {
                        hasStatus = true;
                        break;
                    }
                }
            }

            // Only one chip is shown. A status wins, with its remaining turns when positive, then
            // low SP, then low HP. Low SP means stamina at or below max(1, round(maxStamina *
            // 0.22)), so max 10 gives 2. Low HP uses 25%: max 90 gives round(22.5) = 23, and max 3
            // gives 1.
            if (hasStatus) {
                statusRow.add(UiStyles.chip(active.statusTurns > 0 ? Strings.format("mp.battle.status_turns", Strings.upper(KeyBuilder.label("status.", active.status)), active.statusTurns) : Strings.upper(KeyBuilder.label("status.", active.status)), skin, true)).height(23.0F).padLeft(4.0F);
            } else if (active.stamina <= Math.max(1, Math.round(active.maxStamina * 0.22F))) {
                statusRow.add(UiStyles.chip(Strings.upper(Strings.get("mp.battle.low_sp")), skin, false)).height(23.0F).padLeft(4.0F);
            } else if (active.hp <= Math.max(1, Math.round(active.maxHp * 0.25F))) {
                statusRow.add(UiStyles.chip(Strings.upper(Strings.get("mp.battle.low_hp")), skin, false)).height(23.0F).padLeft(4.0F);
            }

            AlphanumericFieldFilter.addGrowX(info, statusRow, 1.0F);
            // The own sprite sits left of the info column and the opponent's sprite on the right,
            // mirroring the two sides of the arena.
            if (isMine) {
                if (beastView != null) {
                    panel.add(beastView).size(116.0F).padRight(8.0F);
                }

                panel.add(info).growX().left().minWidth(0.0F);
            } else {
                panel.add(info).growX().left().minWidth(0.0F);
                if (beastView != null) {
                    panel.add(beastView).size(116.0F).padLeft(8.0F);
                }
            }
        }

        return panel;
    }

    /**
     * Rewrites the turn label only when the remaining seconds change. A value of 0 or more is
     * shown as m:ss, so 75 gives 1:15 and 5 gives 0:05; a negative value gives the turn text
     * without a timer. A pending command shows the syncing text instead. The label turns amber on
     * the local turn from 15 seconds down to 0.
     */
    public final void updateTurnTimer() {
        if (this.turnLabel != null && this.currentSnapshot != null && this.currentSnapshot.state() == RoomState.IN_BATTLE) {
            int secondsLeft = this.game.multiplayer.turnSecondsRemaining();
            if (secondsLeft != this.lastTurnSeconds) {
                this.lastTurnSeconds = secondsLeft;
                boolean myTurn = this.localPlayerId().equals(this.currentSnapshot.activePlayerId);
                String text = this.commandPending ? Strings.get("mp.battle.syncing") : (secondsLeft >= 0 ? Strings.format(myTurn ? "mp.battle.your_turn_timer" : "mp.battle.opponent_turn_timer", new Object[]{String.format(Locale.ROOT, "%d:%02d", secondsLeft / 60, secondsLeft % 60)}) : Strings.get(myTurn ? "mp.battle.your_turn" : "mp.battle.opponent_turn"));
                this.turnLabel.setText(Strings.upper(text));
                if (!this.commandPending && myTurn && secondsLeft >= 0 && secondsLeft <= 15) {
                    this.turnLabel.setColor(UiStyles.AMBER);
                } else {
                    this.turnLabel.setColor(Color.WHITE);
                }

            }
        }
    }

    /**
     * Shows a non-touchable red toast, centred horizontally 84 px above the stage bottom. It stays
     * for 2.2 s, fades over 0.25 s and removes itself. A null message falls back to the generic
     * action-failed text.
     */
    public final void showError(String message) {
        Skin skin = this.skin;
        Table toast = new Table(skin);
        toast.setBackground("bb-danger");
        toast.pad(8.0F, 12.0F, 8.0F, 12.0F);
        toast.setTouchable(Touchable.disabled);
        Label messageLabel = new Label(message == null ? Strings.get("mp.battle.action_failed") : message, skin, "bb-body");
        messageLabel.setWrap(true);
        messageLabel.setAlignment(1);
        messageLabel.setFontScale(0.76F);
        toast.add(messageLabel).width(286.0F);
        toast.pack();
        toast.setPosition((this.stage.getWidth() - toast.getWidth()) * 0.5F, 84.0F);
        this.stage.addActor(toast);
        toast.addAction(Actions.sequence(Actions.delay(2.2F), Actions.fadeOut(0.25F), Actions.removeActor()));
    }

    /**
     * Replaces any existing result card with a new full-screen one showing the outcome for the
     * local player, the field and the finish reason. It resets the shown and dismissed flags so
     * rebuilds restore this card.
     */
    public final void showResult(BattleSnapshot snapshot) {
        if (snapshot != null && !this.isClosing()) {
            if (this.resultOverlay != null) {
                this.resultOverlay.remove();
            }

            this.dismissConfirm();
            this.resultShown = true;
            this.resultDismissed = false;
            boolean won = this.localPlayerId().equals(snapshot.winnerPlayerId);
            Skin skin = this.skin;
            Table overlay = new Table(skin);
            this.resultOverlay = overlay;
            overlay.setFillParent(true);
            overlay.setBackground("bb-dim");
            overlay.setTouchable(Touchable.enabled);
            this.stage.addActor(overlay);
            Table card = UiStyles.cardTable(skin);
            Label headingLabel = UiStyles.titleLabel(skin, Strings.get("mp.result.complete"));
            headingLabel.setAlignment(1);
            card.add(headingLabel).growX().center().row();
            Label outcomeLabel = UiStyles.titleLabel(skin, Strings.upper(Strings.get(won ? "mp.result.victory" : "mp.result.defeat")));
            outcomeLabel.setAlignment(1);
            outcomeLabel.setFontScale(1.55F);
            outcomeLabel.setColor(won ? UiStyles.POSITIVE : UiStyles.CORAL);
            card.add(outcomeLabel).growX().center().padTop(5.0F).row();
            Label fieldLabel = new Label(Strings.upper(fieldName(snapshot.arenaField)), skin, "bb-body");
            fieldLabel.setColor(UiStyles.typeColor(snapshot.arenaField));
            fieldLabel.setAlignment(1);
            fieldLabel.setFontScale(0.76F);
            card.add(fieldLabel).growX().center().padTop(4.0F).row();
            // The reason key is built from the outcome and the lowercased finish reason: a winner
            // with "Timeout" looks up mp.result.win.timeout. A null or blank reason uses KO, and
            // the KO text is passed as the second argument to Strings.get.
            String finishReason = "KO";
            String reason = snapshot.finishReason;
            if (reason != null) {
                int codePoint;
                for (int index = 0; index < reason.length(); index += Character.charCount(codePoint)) {
                    codePoint = reason.codePointAt(index);
                    if (!Character.isWhitespace(codePoint)) {
                        finishReason = snapshot.finishReason;
                        break;
                    }
                }
            }

            Label reasonLabel = UiStyles.mutedLabel(skin, Strings.get("mp.result." + (won ? "win." : "lose.") + finishReason.toLowerCase(Locale.ROOT), Strings.get(won ? "mp.result.win.ko" : "mp.result.lose.ko")));
            reasonLabel.setWrap(true);
            reasonLabel.setAlignment(1);
            reasonLabel.setFontScale(0.8F);
            card.add(reasonLabel).width(276.0F).center().padTop(8.0F).padBottom(12.0F).row();
            TextButton newBattleButton = UiStyles.primaryButton(skin, Strings.upper(Strings.get("mp.result.new_battle")));
            newBattleButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    BattleScreen.this.leaveBattle();
                }
            });
            UiStyles.fitButtonLabel(newBattleButton, 292.0F);
            card.add(newBattleButton).growX().height(54.0F).row();
            TextButton viewFieldButton = UiStyles.secondaryButton(skin, Strings.upper(Strings.get("mp.result.view_field")));
            // View-field hides the card and marks it dismissed, so later rebuilds of the finished
            // layout leave it hidden.
            viewFieldButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    BattleScreen screen = BattleScreen.this;
                    Actor shown = screen.resultOverlay;
                    if (shown != null) {
                        shown.remove();
                    }

                    screen.resultOverlay = null;
                    screen.resultDismissed = true;
                }
            });
            UiStyles.fitButtonLabel(viewFieldButton, 292.0F);
            card.add(viewFieldButton).growX().height(48.0F).padTop(7.0F).row();
            TextButton homeButton = UiStyles.ghostButton(skin, Strings.upper(Strings.get("mp.result.home")));
            // Home leaves the room before switching, as leaveBattle does, but goes to HomeScreen
            // instead of the hub.
            homeButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    BattleScreen screen = BattleScreen.this;
                    screen.game.multiplayer.leaveRoom();
                    screen.switchTo(new HomeScreen(screen.game));
                }
            });
            UiStyles.fitButtonLabel(homeButton, 292.0F);
            card.add(homeButton).growX().height(46.0F).padTop(7.0F).row();
            overlay.add(card).width(320.0F).center();
            // A win plays the reward cue and passes larger pulse arguments (78 and 0.95) than a
            // loss (42 and 0.5).
            this.game.audio.playCue(won ? AudioCues.AudioCue.REWARD : AudioCues.AudioCue.KO, this.game.playerData.soundEnabled);
            if (this.game.playerData.vibrationEnabled) {
                this.game.worldService.platform().pulse(won ? 78 : 42, won ? 0.95F : 0.5F);
            }
        }
    }

    /**
     * Shows a short banner when a side's active beast id differs from the one in prevSnapshot and
     * the new beast is known. It is centred, capped at 358 px wide and placed at 47% of the stage
     * height. It fades in for 0.12 s (skipped with reduced motion), holds for 0.72 s, fades out
     * for 0.2 s and is removed.
     */
    public final void showLinkBanner(BattleSnapshot.PlayerState player, boolean isAlly) {
        BattleSnapshot.BeastState active = player.active();
        if (active != null) {
            String playerId = player.playerId;
            String beastId = active.beastId;
            if (this.prevSnapshot != null) {
                BattleSnapshot.PlayerState previousPlayer = this.prevSnapshot.player(playerId);
                BattleSnapshot.BeastState previousActive = previousPlayer == null ? null : previousPlayer.active();
                if (previousActive != null && !previousActive.beastId.equals(beastId)) {
                    Beast beast = ResourceLoader.beasts.get(active.beastId);
                    if (beast != null) {
                        Skin skin = this.skin;
                        Table banner = new Table(skin);
                        banner.setBackground("bb-event");
                        banner.pad(7.0F, 10.0F, 7.0F, 10.0F);
                        banner.setTouchable(Touchable.disabled);
                        Label linkLabel = new Label(Strings.format(isAlly ? "mp.battle.ally_link" : "mp.battle.rival_link", beast.displayName), skin, "bb-body");
                        linkLabel.setFontScale(0.76F);
                        banner.add(linkLabel).center().row();
                        Label passiveLabel = new Label(Strings.format("mp.battle.passive", passiveText(beast)), skin, "bb-accent-text");
                        passiveLabel.setFontScale(0.76F);
                        banner.add(passiveLabel).center().padTop(2.0F).row();
                        banner.pack();
                        if (banner.getWidth() > 358.0F) {
                            banner.setWidth(358.0F);
                        }

                        banner.setPosition((this.stage.getWidth() - banner.getWidth()) * 0.5F, this.stage.getHeight() * 0.47F);
                        this.stage.addActor(banner);
                        if (!this.game.playerData.reduceMotion) {
                            banner.getColor().a = 0.0F;
                        }

                        banner.addAction(Actions.sequence(this.game.playerData.reduceMotion ? Actions.delay(0.01F) : Actions.fadeIn(0.12F), Actions.delay(0.72F), Actions.fadeOut(0.2F), Actions.removeActor()));
                    }
                }
            }
        }
    }

    /**
     * Starts the text at 76% of the anchor's height, centred on it, and rises 25 px while fading
     * over 0.54 s. The x position is kept 4 px inside the stage: with a stage 400 wide and a label
     * 60 wide, a wanted x of 370 becomes 336.
     */
    public final void floatText(Actor anchor, String text, Color color, float fontScale, float offsetY) {
        Vector2 position = anchor.localToStageCoordinates(new Vector2(anchor.getWidth() * 0.5F, anchor.getHeight() * 0.76F));
        Label label = new Label(text, this.skin, "bb-body");
        label.setColor(color);
        label.setFontScale(fontScale);
        label.setAlignment(1);
        label.pack();
        label.setPosition(Math.max(4.0F, Math.min(this.stage.getWidth() - label.getWidth() - 4.0F, position.x - label.getWidth() * 0.5F)), position.y + offsetY);
        label.setTouchable(Touchable.disabled);
        this.stage.addActor(label);
        label.addAction(Actions.sequence(Actions.parallel(Actions.moveBy(0.0F, 25.0F, 0.54F), Actions.fadeOut(0.54F)), Actions.removeActor()));
    }

    /**
     * Gives the formatted field label for a non-blank field, and the unknown-field text for null
     * or whitespace.
     */
    public static String fieldName(String field) {
        if (field != null) {
            int codePoint;
            for (int index = 0; index < field.length(); index += Character.charCount(codePoint)) {
                codePoint = field.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    return Strings.format("mp.battle.field_name", KeyBuilder.label("field.", field));
                }
            }
        }

        return Strings.get("mp.battle.field_unknown");
    }

    /**
     * Gives the player's display name, or the "someone" text when the id is not in the snapshot or
     * the name is blank.
     */
    public static String playerName(BattleSnapshot snapshot, String playerId) {
        BattleSnapshot.PlayerState player = snapshot.player(playerId);
        if (player != null) {
            String displayName = player.displayName;
            int codePoint;
            for (int index = 0; index < displayName.length(); index += Character.charCount(codePoint)) {
                codePoint = displayName.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    return player.displayName;
                }
            }
        }

        return Strings.get("mp.event.someone");
    }

    /**
     * Maps the server's effectiveness word to a chip key. NEUTRAL in any case, null or blank give
     * null. Anything that starts with RESIST, such as "Resisted", gives the resisted key. SUPER…
     * or ATTRIBUTE… give the super-effective key. Any other word gives null.
     */
    public static String effectivenessKey(String effectiveness) {
        if (effectiveness != null) {
            int codePoint;
            for (int index = 0; index < effectiveness.length(); index += Character.charCount(codePoint)) {
                codePoint = effectiveness.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    if ("NEUTRAL".equalsIgnoreCase(effectiveness)) {
                        return null;
                    }

                    String upper = effectiveness.toUpperCase(Locale.ROOT);
                    if (upper.startsWith("RESIST")) {
                        return "mp.battle.resisted";
                    }

                    return !upper.startsWith("ATTRIBUTE") && !upper.startsWith("SUPER") ? null : "mp.battle.super_effective";
                }
            }
        }

        return null;
    }

    /**
     * Maps a local multiplier to a label key. Super-effective is decided by TypeEffectiveness;
     * otherwise 0.86 or below counts as resisted, so 0.5 is resisted and 1.0 is neutral.
     */
    public static String effectivenessLabel(float multiplier) {
        if (TypeEffectiveness.isSuperEffective(multiplier)) {
            return "mp.battle.super_effective";
        } else {
            return multiplier <= 0.86F ? "mp.battle.resisted" : "mp.battle.neutral";
        }
    }

    /**
     * Returns the first team member whose beastId equals the given id, or null when the player or
     * id is null or nothing matches.
     */
    public static BattleSnapshot.BeastState findBeast(BattleSnapshot.PlayerState player, String beastId) {
        if (player != null && beastId != null) {
            Iterator iterator = player.team.iterator();

            BattleSnapshot.BeastState member;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                member = (BattleSnapshot.BeastState) iterator.next();
            } while (!beastId.equals(member.beastId));

            return member;
        } else {
            return null;
        }
    }

    /**
     * Gives the beast's passive name in upper case, or the no-passive text when it is null or
     * blank.
     */
    public static String passiveText(Beast beast) {
        String passive = beast.passive;
        if (passive != null) {
            int codePoint;
            for (int index = 0; index < passive.length(); index += Character.charCount(codePoint)) {
                codePoint = passive.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    return Strings.upper(KeyBuilder.passiveName(beast.passive));
                }
            }
        }

        return Strings.get("mp.battle.no_passive");
    }

    /** True when the snapshot's last event belongs to this revision. */
    public static boolean isFresh(BattleSnapshot snapshot) {
        // An event revision of 0 or below also counts as fresh: revision 7 with an event revision
        // of 7 or 0 is fresh, and with 5 it is stale.
        return snapshot.lastEventRevision <= 0L || snapshot.lastEventRevision == snapshot.revision;
    }

    /**
     * Sends a battle command unless one is already pending or the screen is closing, so repeated
     * taps send only once. It stamps the time for the 25 s limit and rebuilds right away, so the
     * buttons disable and the turn bar shows syncing unless an animation is running.
     */
    public static void sendCommand(BattleScreen screen, BattleCommand.Type type, int index) {
        if (!screen.commandPending && !screen.isClosing()) {
            screen.commandPending = true;
            screen.commandSentAt = System.currentTimeMillis();
            screen.game.multiplayer.sendCommand(type, index);
            if (!screen.animating) {
                screen.renderState(screen.currentSnapshot);
            }

        }
    }

    /**
     * Leaves the room and returns to the multiplayer hub; it is used by the new-battle button and
     * by a leave with no confirmation needed.
     */
    public final void leaveBattle() {
        BeastsGame game = this.game;
        game.multiplayer.leaveRoom();
        this.switchTo(new MultiplayerHubScreen(game, null));
    }
}
