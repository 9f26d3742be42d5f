/*
 * Keeps a game client talking to an HTTP JSON backend through the libGDX Net API: a health
 * handshake, creating, joining and resuming rooms, ready flags, battle commands and state polling.
 * Every response is posted back to the application thread and then reaches registered listeners as
 * NetMessage values. Room identity, the latest snapshot, the turn deadline and poll bookkeeping
 * are shared fields, reset together by newSession. The session counter is captured by each
 * callback, so any reply from an earlier session is dropped. The room, token and player id are
 * saved to Preferences so an interrupted match can be resumed within a grace window.
 */
package at.solmerel.bytebeasts.multiplayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MultiplayerClient {
    /**
     * Sent in the client header of every request; the health handshake reports UPDATE_REQUIRED
     * when the backend's minimum protocol is above this value.
     */
    public static final int PROTOCOL = 2;
    /** Ceiling of the outage backoff — the link re-checks at least this often. */
    private static final float BACKOFF_MAX_SECONDS = 10f;
    public static final String DEFAULT_API_URL = "https://api.studio.example/bytebeasts/";

    public static final String ACTION_RESUME = "resume";

    public static final String TYPE_ERROR = "ERROR";
    public static final String TYPE_ROOM_CLOSED = "ROOM_CLOSED";
    public static final String TYPE_RESUMED = "RESUMED";

    public static final String CLOSED_ROOM_GONE = "ROOM_GONE";
    public static final String CLOSED_UPDATE_REQUIRED = "UPDATE_REQUIRED";

    /** Client-side (never from the wire) — polling has failed for too long; the room is lost. */
    public static final String CLOSED_CONNECTION_LOST = "CONNECTION_LOST";
    /** Starting backoff between retries while the backend is unreachable. */
    private static final float BACKOFF_START_SECONDS = 1.5f;

    /** How long an interrupted partida stays resumable after a disconnection. */
    private static final long RESUME_GRACE_MS = 120_000L;

    /** After this long without the backend answering, the link gives up and closes the room. */
    private static final long GIVE_UP_AFTER_MS = 30_000L;

    private static final int REQUEST_TIMEOUT_MS = 10000;

    private static final String PREFS = "bytebeasts-multiplayer";

    public static final String ACTION_HEALTH = "health";
    public static final String ACTION_CREATE = "room_create";
    public static final String ACTION_JOIN = "room_join";
    public static final String ACTION_READY = "room_ready";
    public static final String ACTION_STATE = "room_state";
    public static final String ACTION_COMMAND = "battle_action";
    public static final String ACTION_LEAVE = "room_leave";

    public static final String ERROR_UPDATE_REQUIRED = "UPDATE_REQUIRED";
    public static final String ERROR_NO_ROOM = "NO_ROOM";
    /** Client-side connection failures — NOT backend error codes. */
    public static final String ERROR_NETWORK = "NETWORK";

    public static final String ERROR_INVALID_RESPONSE = "INVALID_RESPONSE";

    /** The backend answered with a 5xx. */
    public static final String ERROR_SERVER_UNAVAILABLE = "SERVER_UNAVAILABLE";
    public static final String ERROR_BUSY = "BUSY";

    /**
     * Receives every delivered message, connection change and link-stability change; all calls
     * come from the application thread because responses are re-posted there.
     */
    public interface Listener {
        void onMessage(NetMessage message);

        void onConnectionChanged(boolean connected, String message);

        void onLinkUnstable(boolean unstable);
    }

    /**
     * A failure with httpStatus 0 means no HTTP answer was received (no Net backend, a transport
     * error or a cancellation), as opposed to an error status from the backend.
     */
    public interface RequestCallback {
        void success(NetMessage message);

        void failure(String code, int httpStatus);
    }

    /**
     * Copy-on-write so a listener can add or remove listeners while a delivery loop is iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private String playerId = UUID.randomUUID().toString();
    private String apiBaseUrl = DEFAULT_API_URL;
    private String displayName = "Hunter";
    private String appVersion = "";
    private boolean debugLogging;
    private boolean connected;
    private boolean roomRequestInFlight;
    private String playerToken = "";
    private String roomCode = "";
    /**
     * -1 means no snapshot has been accepted yet, so any revision of zero or more is taken next.
     */
    private long lastRevision = -1L;
    /**
     * Raised once per command and reset by newSession, so the first command of each room goes out
     * with sequence 1.
     */
    private long actionSequence;
    /**
     * Wall-clock millis when the current turn ends; 0 means no active turn.
     */
    private long turnDeadlineMillis;
    private BattleSnapshot latestSnapshot;
    private int pollIntervalMs = 1000;
    private int turnSeconds = 90;
    private int teamPowerBudget = 12;
    private int teamMaxUltimate = 1;
    /**
     * Bumped by each connect and by close, so a late health reply from an older attempt is
     * ignored.
     */
    private int connectAttempt;

    /**
     * Bumped by newSession; callbacks and poll tasks compare their captured copy with it and do
     * nothing once it has moved on.
     */
    private int session;
    private int pollFailures;
    private long firstPollFailureAt;
    private boolean linkUnstable;
    private long lastPersistAt;

    private Timer.Task pollTask;
    /**
     * Keeps at most one room_state request outstanding even if a poll task fires while another
     * reply is pending.
     */
    private boolean pollInFlight;

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void configure(String clientVersion, boolean enableDebugLogging) {
        // Drops every character outside letters, digits, dot, underscore and hyphen, so the value
        // can go into a header as-is; null becomes empty, and the header then uses "0".
        appVersion = clientVersion == null ? "" : clientVersion.replaceAll("[^A-Za-z0-9._-]", "");
        debugLogging = enableDebugLogging;
    }

    public String playerId() {
        return playerId;
    }

    public String roomCode() {
        return roomCode;
    }

    public String apiBaseUrl() {
        return apiBaseUrl;
    }

    public boolean hasRoom() {
        return !roomCode.isEmpty() && !playerToken.isEmpty();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRoomRequestInFlight() {
        return roomRequestInFlight;
    }

    /** True while the backend link is failing and the client is retrying in the background. */
    public boolean isLinkUnstable() {
        return linkUnstable;
    }

    public BattleSnapshot latestSnapshot() {
        return latestSnapshot;
    }

    public int turnSeconds() {
        return turnSeconds;
    }

    /** Seconds of the backend-authoritative turn left, or -1 if no turn is active. */
    public int turnSecondsRemaining() {
        if (turnDeadlineMillis <= 0L) return -1;
        long remaining = turnDeadlineMillis - System.currentTimeMillis();
        // Rounds up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 = 2, and a deadline
        // already passed gives 0, never a negative count.
        return (int) Math.max(0L, (remaining + 999L) / 1000L);
    }

    public int teamPowerBudget() {
        return teamPowerBudget;
    }

    public int teamMaxUltimate() {
        return teamMaxUltimate;
    }

    public void connect(String url, String name) {
        // Any current room is left first, so a server change cannot keep a token issued by the old
        // backend.
        if (hasRoom()) leaveRoom();
        connected = false;
        apiBaseUrl = normalizeBaseUrl(url);
        displayName = sanitizeName(name);
        // The captured attempt number lets each callback below check that no newer connect or
        // close has happened since.
        int attempt = ++connectAttempt;
        request(ACTION_HEALTH, "", null, false, new RequestCallback() {
            @Override public void success(NetMessage message) {
                if (attempt != connectAttempt) return;
                if (message.minClientProtocol > PROTOCOL) {
                    notifyConnection(false, ERROR_UPDATE_REQUIRED);
                    return;
                }
                if (message.pollAfterMs > 0)
                    pollIntervalMs = Math.max(500, Math.min(5000, message.pollAfterMs));
                if (message.turnSeconds > 0) turnSeconds = message.turnSeconds;
                if (message.teamPowerBudget > 0) teamPowerBudget = message.teamPowerBudget;
                // Zero is accepted here, unlike the other limits, so the backend can forbid
                // ultimates entirely.
                if (message.teamMaxUltimate >= 0) teamMaxUltimate = message.teamMaxUltimate;
                connected = true;
                notifyConnection(true, "");
            }

            @Override public void failure(String code, int httpStatus) {
                if (attempt != connectAttempt) return;
                connected = false;
                notifyConnection(false, code);
            }
        });
    }

    /** False when a previous room request is still resolving; the new one was not queued. */
    public boolean createRoom(List<String> team, Map<String, List<String>> loadouts) {
        if (roomRequestInFlight) return false;
        // Leaving before newSession matters: leaveRoom sends the leave with the current token,
        // which newSession then clears.
        if (hasRoom()) leaveRoom();
        // Starting a new session wipes any old room state and invalidates earlier callbacks before
        // the request goes out.
        int requestSession = newSession();
        roomRequestInFlight = true;
        Body body = new Body();
        body.team = safeTeam(team);
        body.loadouts = loadouts;
        // Sent without a token, since none exists until the reply supplies one.
        request(ACTION_CREATE, "", body, false, roomCallback(requestSession, ACTION_CREATE));
        return true;
    }

    public boolean joinRoom(String code, List<String> team, Map<String, List<String>> loadouts) {
        if (roomRequestInFlight) return false;
        if (hasRoom()) leaveRoom();
        int requestSession = newSession();
        roomRequestInFlight = true;
        Body body = new Body();
        body.roomCode = normalizeRoomCode(code);
        body.team = safeTeam(team);
        body.loadouts = loadouts;
        request(ACTION_JOIN, "", body, false, roomCallback(requestSession, ACTION_JOIN));
        return true;
    }

    public void setReady(boolean ready) {
        if (!hasRoom()) {
            deliverError(ACTION_READY, ERROR_NO_ROOM, 0);
            return;
        }
        Body body = new Body();
        body.includeReady = true;
        body.ready = ready;
        // The current session is captured now, so a reply arriving after the room was left is
        // dropped.
        request(ACTION_READY, "", body, true, actionCallback(session, ACTION_READY));
    }

    public void sendCommand(BattleCommand.Type type, int targetIndex) {
        if (!hasRoom()) {
            deliverError(ACTION_COMMAND, ERROR_NO_ROOM, 0);
            return;
        }
        Body body = new Body();
        body.command = type.name();
        body.index = targetIndex;
        // Incremented before sending; a retry of the same body reuses this number instead of
        // drawing a new one.
        body.sequence = ++actionSequence;
        sendCommandBody(body, session, true);
    }

    public void leaveRoom() {
        roomRequestInFlight = false;
        // Sends the leave before newSession clears the token; leave replies are ignored.
        if (hasRoom()) sendLeave(playerToken);
        newSession();
        clearPersistedSession();
    }

    /** Cancels the wait for a room request; the request itself may still complete later. */
    public void cancelPending() {
        if (!roomRequestInFlight) return;
        roomRequestInFlight = false;
        // A new session makes the pending room callback see a stale session; if that reply still
        // brings a token, the callback releases the seat with a leave request.
        newSession();
    }

    public void close() {
        // Invalidates any health check still pending, so it cannot mark the client connected after
        // closing.
        ++connectAttempt;
        leaveRoom();
        connected = false;
    }

    /** Whether a saved partida can still be resumed (fresh, for the same backend). */
    public boolean hasResumableSession() {
        try {
            Preferences prefs = Gdx.app.getPreferences(PREFS);
            long savedAt = prefs.getLong("savedAt", 0L);
            long age = System.currentTimeMillis() - savedAt;
            // Needs a positive save time no older than RESUME_GRACE_MS (a clock set backwards
            // gives a negative age and fails), the same backend address, and a stored room and
            // token.
            return savedAt > 0 && age >= 0 && age <= RESUME_GRACE_MS
                    && apiBaseUrl.equals(prefs.getString("api", ""))
                    && !prefs.getString("room", "").isEmpty()
                    && !prefs.getString("token", "").isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Re-adopts the interrupted room. Listeners receive a RESUMED snapshot on success or an
     * ERROR message (NO_ROOM when nothing is saved) when it is unrecoverable.
     */
    public void resumeSession() {
        String room;
        String token;
        String player;
        try {
            Preferences prefs = Gdx.app.getPreferences(PREFS);
            room = prefs.getString("room", "");
            token = prefs.getString("token", "");
            player = prefs.getString("player", "");
        } catch (RuntimeException e) {
            deliverError(ACTION_RESUME, ERROR_NO_ROOM, 0);
            return;
        }
        // A room request already in flight also counts as nothing to resume, so the two never
        // overwrite each other's room fields.
        if (room.isEmpty() || token.isEmpty() || roomRequestInFlight) {
            deliverError(ACTION_RESUME, ERROR_NO_ROOM, 0);
            return;
        }
        // newSession clears roomCode and playerToken, so the saved values must be assigned after
        // it, not before.
        int requestSession = newSession();
        roomCode = room;
        playerToken = token;
        if (!player.isEmpty()) playerId = player;
        roomRequestInFlight = true;
        // sinceRevision=0 asks for the full state, and lastRevision is -1 after newSession, so the
        // returned snapshot is always newer than anything held.
        request(ACTION_STATE, "&sinceRevision=0", null, true, new RequestCallback() {
            @Override public void success(NetMessage message) {
                if (requestSession != session) return;
                roomRequestInFlight = false;
                accept(message);
                // The type is overwritten after accept so listeners can tell a resume apart from
                // an ordinary state update.
                message.type = TYPE_RESUMED;
                message.action = ACTION_RESUME;
                // Refreshes the saved timestamp, giving the resumed match a fresh grace window.
                persistSession();
                schedulePoll(pollIntervalMs / 1000f);
                deliver(message);
            }

            @Override public void failure(String code, int httpStatus) {
                if (requestSession != session) return;
                roomRequestInFlight = false;
                // An unrecoverable resume wipes the adopted room state and the saved data, so the
                // same failing resume is not offered again.
                newSession();
                clearPersistedSession();
                deliverError(ACTION_RESUME, code, httpStatus);
            }
        });
    }

    // A network failure is retried once after a second, resending the same sequence number.
    private void sendCommandBody(final Body body, final int requestSession, final boolean mayRetry) {
        // Failures after the retry decision and all successes go through the usual action
        // handling, including room-gone and update-required closures.
        final RequestCallback delegate = actionCallback(requestSession, ACTION_COMMAND);
        request(ACTION_COMMAND, "", body, true, new RequestCallback() {
            @Override public void success(NetMessage message) {
                delegate.success(message);
            }

            @Override public void failure(String code, int httpStatus) {
                // Only a transport failure (status 0) is retried; an HTTP error status is passed
                // on at once, as is any failure once the session has changed or the room is gone.
                if (mayRetry && httpStatus == 0 && requestSession == session && hasRoom()) {
                    Timer.schedule(new Timer.Task() {
                        @Override public void run() {
                            // The room may have been left during the one-second wait; the original
                            // failure is then reported instead of sending a command for a dead
                            // session.
                            if (requestSession != session || !hasRoom()) {
                                delegate.failure(code, httpStatus);
                                return;
                            }
                            // mayRetry is false here, so a second network failure is reported
                            // rather than retried again.
                            sendCommandBody(body, requestSession, false);
                        }
                    }, 1f);
                    return;
                }
                delegate.failure(code, httpStatus);
            }
        });
    }

    private RequestCallback roomCallback(final int requestSession, final String action) {
        return new RequestCallback() {
            @Override public void success(NetMessage message) {
                // A reply for a cancelled or replaced request: if it created a seat, that seat is
                // left with its own token so the backend does not hold it open.
                if (requestSession != session) {
                    if (!message.playerToken.isEmpty()) sendLeave(message.playerToken);
                    return;
                }
                roomRequestInFlight = false;
                if (message.playerToken.isEmpty() || message.roomCode.isEmpty()) {
                    // A 2xx body without both token and room code cannot be used; status 200 is
                    // passed to show the HTTP call itself succeeded.
                    deliverError(action, ERROR_INVALID_RESPONSE, 200);
                    return;
                }
                playerToken = message.playerToken;
                // Stored upper-case to match normalizeRoomCode and the case-insensitive room check
                // in accept.
                roomCode = message.roomCode.toUpperCase(Locale.ROOT);
                // The backend may assign its own player id; the generated UUID is kept when it
                // sends none.
                if (!message.playerId.isEmpty()) playerId = message.playerId;
                accept(message);
                message.action = action;
                persistSession();
                if (message.pollAfterMs > 0)
                    pollIntervalMs = Math.max(500, Math.min(5000, message.pollAfterMs));
                // Polling starts only once the room is adopted; e.g. a 1000 ms interval schedules
                // the first poll after 1.0 s.
                schedulePoll(pollIntervalMs / 1000f);
                deliver(message);
            }

            @Override public void failure(String code, int httpStatus) {
                if (requestSession != session) return;
                roomRequestInFlight = false;
                deliverError(action, code, httpStatus);
            }
        };
    }

    private RequestCallback actionCallback(final int requestSession, final String action) {
        return new RequestCallback() {
            @Override public void success(NetMessage message) {
                if (requestSession != session) return;
                accept(message);
                message.action = action;
                deliver(message);
            }

            @Override public void failure(String code, int httpStatus) {
                if (requestSession != session) return;
                // A 401 or 404 on an action means the token or room no longer exists, so the room
                // is closed instead of reporting a plain error.
                if (httpStatus == 401 || httpStatus == 404) {
                    roomClosed(CLOSED_ROOM_GONE);
                    return;
                }
                if (httpStatus == 426) {
                    roomClosed(CLOSED_UPDATE_REQUIRED);
                    return;
                }
                deliverError(action, code, httpStatus);
            }
        };
    }

    private int newSession() {
        // The incremented value becomes the token every new callback and poll task captures.
        ++session;
        cancelPollTask();
        pollInFlight = false;
        pollFailures = 0;
        firstPollFailureAt = 0L;
        // Listeners are told the link is stable again only if they had been told it was unstable,
        // so they never see a lone false.
        if (linkUnstable) {
            linkUnstable = false;
            notifyLinkUnstable(false);
        }
        playerToken = "";
        roomCode = "";
        latestSnapshot = null;
        lastRevision = -1L;
        actionSequence = 0L;
        turnDeadlineMillis = 0L;
        return session;
    }

    private void onPollFailure() {
        long now = System.currentTimeMillis();
        ++pollFailures;
        if (firstPollFailureAt == 0L) firstPollFailureAt = now;
        // One failed poll is tolerated quietly; the second consecutive one marks the link
        // unstable.
        if (pollFailures >= 2 && !linkUnstable) {
            linkUnstable = true;
            notifyLinkUnstable(true);
        }
        // Measured from the first failure in the streak, not the latest, so e.g. slow failing
        // requests still give up once 30 s have passed since the outage began.
        if (now - firstPollFailureAt >= GIVE_UP_AFTER_MS) {
            // Treated exactly like a closed room.
            connected = false;
            roomClosed(CLOSED_CONNECTION_LOST);
            return;
        }
        // Doubling backoff capped at the maximum: failures 1, 2 and 3 wait 1.5, 3 and 6 s, and the
        // fourth would be 12 s but waits 10 s.
        float delay = Math.min(BACKOFF_MAX_SECONDS,
                BACKOFF_START_SECONDS * (float) Math.pow(2, pollFailures - 1));
        schedulePoll(delay);
    }

    private void onPollSuccess() {
        pollFailures = 0;
        firstPollFailureAt = 0L;
        if (linkUnstable) {
            linkUnstable = false;
            notifyLinkUnstable(false);
        }
        // Re-saves at most every 10 s (120,000 / 12 ms), so the saved timestamp stays well inside
        // the resume grace window while polls succeed.
        if (System.currentTimeMillis() - lastPersistAt > RESUME_GRACE_MS / 12)
            persistSession();
    }

    private void roomClosed(String code) {
        // Leaving first clears the room and the saved session, so a closed room is not offered for
        // resume.
        leaveRoom();
        if (CLOSED_UPDATE_REQUIRED.equals(code) || CLOSED_CONNECTION_LOST.equals(code))
            connected = false; // the link is gone / cannot talk: force a fresh handshake
        // ROOM_CLOSED is delivered after leaveRoom, so listeners already see hasRoom() as false.
        NetMessage message = NetMessage.of(TYPE_ROOM_CLOSED);
        message.code = code;
        deliver(message);
    }

    private void persistSession() {
        // Without a room there is nothing worth resuming, and an old saved session is left
        // untouched.
        if (!hasRoom()) return;
        lastPersistAt = System.currentTimeMillis();
        try {
            Preferences prefs = Gdx.app.getPreferences(PREFS);
            // The backend address is saved so hasResumableSession can refuse a session that
            // belongs to a different server.
            prefs.putString("api", apiBaseUrl);
            prefs.putString("room", roomCode);
            prefs.putString("token", playerToken);
            prefs.putString("player", playerId);
            prefs.putLong("savedAt", System.currentTimeMillis());
            prefs.flush();
        } catch (RuntimeException ignored) {
            // Persistence is a best-effort convenience; losing it must never break the match.
        }
    }

    private void clearPersistedSession() {
        lastPersistAt = 0L;
        try {
            Preferences prefs = Gdx.app.getPreferences(PREFS);
            // The whole preferences file is cleared, but only if a token is stored, which avoids a
            // flush on every leave.
            if (prefs.contains("token")) {
                prefs.clear();
                prefs.flush();
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void schedulePoll(float seconds) {
        // Replacing, not adding: at most one poll task is pending at a time.
        cancelPollTask();
        final int pollSession = session;
        pollTask = new Timer.Task() {
            @Override public void run() {
                // Cleared before polling so a schedulePoll from inside the poll reply does not
                // cancel a task that has already run.
                pollTask = null;
                if (pollSession == session) pollRoomState();
            }
        };
        // Floored at 0.2 s so a zero or negative delay does not poll in a tight loop.
        Timer.schedule(pollTask, Math.max(0.2f, seconds));
    }

    private void pollRoomState() {
        // Skipped without a room or while a poll is outstanding; the outstanding reply schedules
        // the next poll.
        if (!hasRoom() || pollInFlight) return;
        pollInFlight = true;
        final int pollSession = session;
        // Revision 0 or none sends no sinceRevision, so the backend returns full state; e.g.
        // lastRevision 7 adds "&sinceRevision=7".
        String extra = lastRevision > 0L ? "&sinceRevision=" + lastRevision : "";
        request(ACTION_STATE, extra, null, true, new RequestCallback() {
            @Override public void success(NetMessage message) {
                if (pollSession != session) return;
                pollInFlight = false;
                onPollSuccess();
                // UNCHANGED carries no snapshot, only a fresh remaining-time count, so the held
                // snapshot stays and only the deadline is re-synced during a battle.
                if ("UNCHANGED".equals(message.type)) {
                    if (latestSnapshot != null && latestSnapshot.state() == RoomState.IN_BATTLE)
                        setTurnDeadline(message.actionSecondsRemaining);
                } else {
                    accept(message);
                    // accept nulls snapshots that are stale or for another room, so only real
                    // updates reach listeners.
                    if (message.snapshot != null) deliver(message);
                }
                // A listener may have left the room during delivery; polling stops in that case.
                if (hasRoom()) schedulePoll(pollIntervalMs / 1000f);
            }

            @Override public void failure(String code, int httpStatus) {
                if (pollSession != session) return;
                pollInFlight = false;
                if (httpStatus == 401 || httpStatus == 404) {
                    roomClosed(CLOSED_ROOM_GONE);
                    return;
                }
                if (httpStatus == 426) {
                    roomClosed(CLOSED_UPDATE_REQUIRED);
                    return;
                }
                // NETWORK (0), 5xx, bad bodies: keep the room and retry with backoff.
                onPollFailure();
            }
        });
    }

    private void request(String action, String extra, Body body, boolean authenticated,
            RequestCallback callback) {
        // The token is read when the request is built, so a later newSession does not change the
        // header of a request already sent.
        request(action, extra, body, authenticated ? playerToken : "", callback);
    }

    private void request(String action, String extra, Body body, String bearerToken,
            RequestCallback callback) {
        // Without a Net backend the callback fails at once on the calling thread instead of being
        // posted.
        if (Gdx.net == null) {
            callback.failure(ERROR_NETWORK, 0);
            return;
        }
        String method = body == null ? Net.HttpMethods.GET : Net.HttpMethods.POST;
        // Extra parameters must start with "&", as they follow the action query parameter.
        String url = apiBaseUrl + "?action=" + action + (extra == null ? "" : extra);
        final boolean hasToken = bearerToken != null && !bearerToken.isEmpty();
        Net.HttpRequest http = new Net.HttpRequest(method);
        http.setUrl(url);
        http.setTimeOut(REQUEST_TIMEOUT_MS);
        http.setHeader("Accept", "application/json");
        String version = appVersion.isEmpty() ? "0" : appVersion;
        // The token goes out in two headers: the standard bearer form and a custom header.
        http.setHeader("X-ByteBeasts-Client", "bytebeasts/" + version + " protocol/" + PROTOCOL);
        if (body != null) {
            http.setHeader("Content-Type", "application/json; charset=utf-8");
            http.setContent(requestJson(body));
        }
        if (hasToken) {
            http.setHeader("Authorization", "Bearer " + bearerToken);
            http.setHeader("X-ByteBeasts-Player-Token", bearerToken);
        }
        if (debugLogging) log("-> " + method + " " + action + (extra == null ? "" : extra));
        Gdx.net.sendHttpRequest(http, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse response) {
                // A missing status is treated as 0, which errorCode maps to NETWORK when the body
                // has no code.
                int status = response.getStatus() == null ? 0 : response.getStatus().getStatusCode();
                String content = response.getResultAsString();
                NetMessage message = null;
                try {
                    String trimmed = content == null ? "" : content.trim();
                    // Only bodies that look like JSON objects are parsed; a parse exception leaves
                    // message null, which routes the response to failure.
                    if (trimmed.startsWith("{")) message = ApiMessageParser.parse(trimmed);
                } catch (RuntimeException ignored) {
                }
                if (debugLogging) log("<- " + action + " HTTP " + status + " · " + redact(content));
                // Success needs a 2xx status, a parsed body, and a body that does not itself mark
                // an error; anything else fails with a code from errorCode.
                if (status >= 200 && status < 300 && message != null && !message.isError()) {
                    final NetMessage parsed = message;
                    // Callbacks run on the application thread via postRunnable, so all client
                    // state is touched from one thread.
                    Gdx.app.postRunnable(() -> callback.success(parsed));
                } else {
                    final String code = errorCode(status, message);
                    final int resolvedStatus = status;
                    Gdx.app.postRunnable(() -> callback.failure(code, resolvedStatus));
                }
            }

            @Override public void failed(Throwable t) {
                if (debugLogging) log("x " + action + " failed: " + (t == null ? "?" : t.getClass().getSimpleName()));
                Gdx.app.postRunnable(() -> callback.failure(ERROR_NETWORK, 0));
            }

            @Override public void cancelled() {
                Gdx.app.postRunnable(() -> callback.failure(ERROR_NETWORK, 0));
            }
        });
    }

    private String requestJson(Body body) {
        StringBuilder out = new StringBuilder(320).append('{');
        // A one-element array so the helper methods can share and update the first-field flag when
        // placing commas.
        boolean[] first = {true};
        // Blank values are left out: with a ready body only, and a player id p1, the output is
        // {"playerId":"p1","displayName":"Hunter","ready":true}.
        appendStringField(out, first, "playerId", playerId);
        appendStringField(out, first, "displayName", displayName);
        appendStringField(out, first, "roomCode", body.roomCode);
        if (body.team != null && !body.team.isEmpty()) {
            fieldPrefix(out, first, "team");
            appendStringArray(out, body.team);
        }
        if (body.loadouts != null && !body.loadouts.isEmpty()) {
            fieldPrefix(out, first, "loadouts");
            out.append('{');
            boolean innerFirst = true;
            for (Map.Entry<String, List<String>> entry : body.loadouts.entrySet()) {
                // Blank keys are skipped; a non-blank key with a null or empty list is still
                // written, with an empty array.
                if (entry.getKey() == null || entry.getKey().isBlank()) continue;
                if (!innerFirst) out.append(',');
                innerFirst = false;
                appendQuoted(out, entry.getKey());
                out.append(':');
                appendStringArray(out, entry.getValue());
            }
            out.append('}');
        }
        // includeReady lets a false ready flag be sent, which the boolean alone could not tell
        // from "no ready field".
        if (body.includeReady) {
            fieldPrefix(out, first, "ready");
            out.append(body.ready);
        }
        // An empty command means no battle command, so index and sequence are written only with
        // one.
        if (!body.command.isEmpty()) {
            appendStringField(out, first, "command", body.command);
            fieldPrefix(out, first, "index");
            out.append(body.index);
            fieldPrefix(out, first, "sequence");
            out.append(body.sequence);
        }
        return out.append('}').toString();
    }

    private void appendStringField(StringBuilder out, boolean[] first, String key, String value) {
        // Null or blank values produce no key at all, not an empty string.
        if (value == null || value.isBlank()) return;
        fieldPrefix(out, first, key);
        appendQuoted(out, value);
    }

    private void fieldPrefix(StringBuilder out, boolean[] first, String key) {
        if (!first[0]) out.append(',');
        first[0] = false;
        appendQuoted(out, key);
        out.append(':');
    }

    private void appendStringArray(StringBuilder out, List<String> values) {
        out.append('[');
        boolean first = true;
        if (values != null) {
            for (String value : values) {
                // Null and blank entries are dropped; a null list gives [].
                if (value == null || value.isBlank()) continue;
                if (!first) out.append(',');
                first = false;
                appendQuoted(out, value);
            }
        }
        out.append(']');
    }

    private void appendQuoted(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(c < 0x20
                        ? String.format(Locale.ROOT, "\\u%04x", (int) c) : c);
            }
        }
        out.append('"');
    }

    private void accept(NetMessage message) {
        BattleSnapshot snapshot = message.snapshot;
        if (snapshot == null) return;
        // A snapshot naming another room is dropped; it passes only when either code is empty or
        // they match ignoring case.
        if (!roomCode.isEmpty() && !snapshot.roomCode.isEmpty()
                && !roomCode.equalsIgnoreCase(snapshot.roomCode)) {
            message.snapshot = null;
            return;
        }
        // Out-of-order or repeated replies are discarded: with lastRevision 7, a snapshot of
        // revision 7 or below is dropped and message.snapshot is set to null for the caller.
        if (snapshot.revision <= lastRevision) {
            message.snapshot = null;
            return;
        }
        lastRevision = snapshot.revision;
        latestSnapshot = snapshot;
        if (snapshot.turnSeconds > 0) turnSeconds = snapshot.turnSeconds;
        // The local deadline is derived from the seconds remaining the backend reports.
        if (snapshot.state() == RoomState.IN_BATTLE) setTurnDeadline(snapshot.actionSecondsRemaining);
        else turnDeadlineMillis = 0;
    }

    private void setTurnDeadline(int secondsRemaining) {
        // Zero or negative means no active turn; e.g. 45 seconds gives now + 45,000 ms.
        turnDeadlineMillis = secondsRemaining > 0
                ? System.currentTimeMillis() + secondsRemaining * 1000L : 0;
    }

    private void deliver(NetMessage message) {
        for (Listener listener : listeners) listener.onMessage(message);
    }

    private void deliverError(String action, String code, int httpStatus) {
        NetMessage message = NetMessage.of(TYPE_ERROR);
        // Null codes become empty so listeners can compare the code without null checks.
        message.code = code == null ? "" : code;
        message.action = action;
        message.httpStatus = httpStatus;
        deliver(message);
    }

    private void notifyConnection(boolean value, String reason) {
        for (Listener listener : listeners)
            listener.onConnectionChanged(value, reason);
    }

    private void notifyLinkUnstable(boolean value) {
        for (Listener listener : listeners)
            listener.onLinkUnstable(value);
    }

    private void cancelPollTask() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    private void sendLeave(String playerToken) {
        // The token is passed in, not read from the field, because callers clear the field right
        // after calling this; an empty Body makes the request a POST.
        request(ACTION_LEAVE, "", new Body(), playerToken, new RequestCallback() {
            @Override public void success(NetMessage message) {
            }

            @Override public void failure(String code, int httpStatus) {
            }
        });
    }

    private void log(String message) {
        if (Gdx.app != null) Gdx.app.log("ByteBeastsNet", message);
    }

    private static String normalizeBaseUrl(String url) {
        String value = url == null ? "" : url.trim();
        boolean usableHost = value.startsWith("https://")
                && !value.startsWith("https://bytebeasts.studio.example/api");
        if (value.isBlank() || !usableHost) value = DEFAULT_API_URL;
        return value.endsWith("/") ? value : value + "/";
    }

    private static String errorCode(int status, NetMessage body) {
        // A code in the body wins over the status and is upper-cased, so listeners compare one
        // fixed case.
        if (body != null && body.code != null && !body.code.isEmpty())
            return body.code.toUpperCase(Locale.ROOT);
        if (status == 0) return ERROR_NETWORK;
        if (status == 401) return "TOKEN_INVALID";
        if (status == 404) return "ROOM_NOT_FOUND";
        if (status == 426) return ERROR_UPDATE_REQUIRED;
        if (status == 429) return "RATE_LIMITED";
        if (status >= 500) return ERROR_SERVER_UNAVAILABLE;
        // Reached only for non-matching statuses below 500: an unparseable body gives
        // INVALID_RESPONSE, while a parsed body without a code, such as a 400, gives
        // REQUEST_FAILED.
        if (body == null) return ERROR_INVALID_RESPONSE;
        return "REQUEST_FAILED";
    }

    private static String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "Hunter";
        String value = name.trim();
        // Trimmed and cut to at most 18 characters; null or blank names fall back to "Hunter".
        if (value.length() > 18) value = value.substring(0, 18);
        return value;
    }

    private static String redact(String value) {
        if (value == null) return "<null>";
        String redacted = value.replace('\n', ' ').replace('\r', ' ').trim();
        // Masks the player token value in logged bodies, then cuts the line at 300 characters plus
        // "...".
        redacted = redacted.replaceAll("\"playerToken\"\\s*:\\s*\"[^\"]*\"", "\"playerToken\":\"***\"");
        if (redacted.length() > 300)
            redacted = redacted.substring(0, 300) + "...";
        return redacted;
    }

    public static String normalizeRoomCode(String code) {
        if (code == null) return "";
        // Keeps only ASCII letters and digits, upper-cased: "ab-12 c" becomes "AB12C".
        return code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    private static List<String> safeTeam(List<String> source) {
        List<String> result = new ArrayList<>();
        if (source == null) return result;
        for (String id : source) {
            // Null, blank and repeated ids are skipped and at most three are kept: [a, a, null, b,
            // c, d] gives [a, b, c].
            if (id == null || id.isBlank() || result.contains(id)) continue;
            if (result.size() < 3) result.add(id);
        }
        return result;
    }

    /**
     * Request fields for requestJson; an empty roomCode or command and null collections leave
     * their keys out of the JSON.
     */
    public final class Body {
        String roomCode = "";
        List<String> team;
        Map<String, List<String>> loadouts;
        boolean includeReady;
        boolean ready;
        String command = "";
        /**
         * -1 is the default when no target index is given.
         */
        int index = -1;
        long sequence;
    }
}
