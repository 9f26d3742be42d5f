/*
 * Turns a JSON response string into a NetMessage and rejects null, whitespace-only or non-object
 * input with IllegalArgumentException. parse reads the top-level fields, then passes an
 * object-valued snapshot to parseSnapshot. That descends through parsePlayer and parseBeast, so
 * the result nests as message, snapshot, players, team, moves. Every field goes through the
 * string, integer, longValue or bool helpers, which return a per-field fallback when a key is
 * missing, null or the wrong kind, so only the root checks in parse throw here.
 */
package at.solmerel.bytebeasts.multiplayer;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Converts JSON API responses (including the optional {@code BattleSnapshot}) into the
 * lightweight {@link NetMessage} model.
 */
public final class ApiMessageParser {

    private ApiMessageParser() {}

    public static NetMessage parse(String json) {
        if (json == null) {
            throw new IllegalArgumentException("Empty API response.");
        }
        // Scans code points up to the first non-whitespace one, so a response such as "  \n" gets
        // the same empty-response error as null.
        boolean hasText = false;
        for (int i = 0; i < json.length(); ) {
            int cp = json.codePointAt(i);
            if (!Character.isWhitespace(cp)) {
                hasText = true;
                break;
            }
            i += Character.charCount(cp);
        }
        if (!hasText) {
            throw new IllegalArgumentException("Empty API response.");
        }
        JsonValue root = new JsonReader().parse(json);
        // A valid JSON array or bare value still fails here, because every field below is read by
        // key from an object.
        if (root == null || !root.isObject()) {
            throw new IllegalArgumentException("API response root is not a JSON object.");
        }
        NetMessage m = new NetMessage();
        m.type = string(root, "type");
        m.code = string(root, "code");
        m.roomCode = string(root, "roomCode");
        m.playerId = string(root, "playerId");
        m.message = string(root, "message");
        m.playerToken = string(root, "playerToken");
        m.apiVersion = string(root, "apiVersion");
        m.requestId = string(root, "requestId");
        // A missing numeric field becomes 0, except teamMaxUltimate, which becomes -1, so an
        // absent value and a limit of 0 stay distinct.
        m.pollAfterMs = integer(root, "pollAfterMs", 0);
        m.minClientProtocol = integer(root, "minClientProtocol", 0);
        m.turnSeconds = integer(root, "turnSeconds", 0);
        m.teamPowerBudget = integer(root, "teamPowerBudget", 0);
        m.teamMaxUltimate = integer(root, "teamMaxUltimate", -1);
        m.revision = longValue(root, "revision", 0L);
        m.actionSecondsRemaining = integer(root, "actionSecondsRemaining", 0);
        m.duplicate = bool(root, "duplicate", false);
        // A missing, null or non-object snapshot leaves m.snapshot null, so callers must check it.
        // action and httpStatus are not set here and keep their NetMessage defaults.
        JsonValue snapshot = root.get("snapshot");
        if (snapshot != null && snapshot.isObject()) {
            m.snapshot = parseSnapshot(snapshot);
        }
        return m;
    }

    private static BattleSnapshot parseSnapshot(JsonValue js) {
        BattleSnapshot s = new BattleSnapshot();
        s.roomCode = string(js, "roomCode");
        s.revision = longValue(js, "revision", 0L);
        // Falls back to "WAITING", the value BattleSnapshot.phase starts with, so a snapshot
        // without a phase reads as RoomState.WAITING.
        s.phase = string(js, "phase", "WAITING");
        s.activePlayerId = string(js, "activePlayerId");
        s.winnerPlayerId = string(js, "winnerPlayerId");
        s.finishReason = string(js, "finishReason");
        s.eventText = string(js, "eventText");
        s.actionSecondsRemaining = integer(js, "actionSecondsRemaining", 0);
        s.turnSeconds = integer(js, "turnSeconds", 0);
        s.arenaField = string(js, "arenaField");
        s.lastEventType = string(js, "lastEventType");
        s.lastEventRevision = longValue(js, "lastEventRevision", 0L);
        s.lastEventActorPlayerId = string(js, "lastEventActorPlayerId");
        s.lastEventMove = string(js, "lastEventMove");
        s.lastEventVisual = string(js, "lastEventVisual");
        s.lastEventDamage = integer(js, "lastEventDamage", 0);
        s.lastEventCritical = bool(js, "lastEventCritical", false);
        s.lastEventEffectiveness = string(js, "lastEventEffectiveness");
        s.lastEventFieldBoost = bool(js, "lastEventFieldBoost", false);
        s.lastEventStatus = string(js, "lastEventStatus");
        s.lastEventFizzled = bool(js, "lastEventFizzled", false);
        s.lastEventGain = integer(js, "lastEventGain", 0);
        s.lastEventDotDamage = integer(js, "lastEventDotDamage", 0);
        s.lastEventSwapBeastId = string(js, "lastEventSwapBeastId");
        s.lastEventAutoSwapBeastId = string(js, "lastEventAutoSwapBeastId");
        s.lastEventReason = string(js, "lastEventReason");
        s.lastEventTargetPlayerId = string(js, "lastEventTargetPlayerId");
        s.lastEventTargetBeastId = string(js, "lastEventTargetBeastId");
        // Non-object entries in players are skipped, and the rest keep their array order. A
        // missing or non-array players key leaves the list empty.
        JsonValue players = js.get("players");
        if (players != null && players.isArray()) {
            for (JsonValue p = players.child; p != null; p = p.next) {
                if (p.isObject()) {
                    s.players.add(parsePlayer(p));
                }
            }
        }
        return s;
    }

    private static BattleSnapshot.PlayerState parsePlayer(JsonValue js) {
        BattleSnapshot.PlayerState p = new BattleSnapshot.PlayerState();
        p.playerId = string(js, "playerId");
        p.displayName = string(js, "displayName");
        p.ready = bool(js, "ready", false);
        p.left = bool(js, "left", false);
        p.activeTeamIndex = integer(js, "activeTeamIndex", 0);
        // Team entries follow the same rule, so activeTeamIndex indexes the filtered list, not the
        // raw array.
        JsonValue team = js.get("team");
        if (team != null && team.isArray()) {
            for (JsonValue b = team.child; b != null; b = b.next) {
                if (b.isObject()) {
                    p.team.add(parseBeast(b));
                }
            }
        }
        return p;
    }

    private static BattleSnapshot.BeastState parseBeast(JsonValue js) {
        BattleSnapshot.BeastState b = new BattleSnapshot.BeastState();
        b.beastId = string(js, "beastId");
        b.hp = integer(js, "hp", 0);
        b.maxHp = integer(js, "maxHp", 0);
        b.stamina = integer(js, "stamina", 0);
        b.maxStamina = integer(js, "maxStamina", 0);
        b.status = string(js, "status");
        b.statusTurns = integer(js, "statusTurns", 0);
        b.knockedOut = bool(js, "knockedOut", false);
        JsonValue moves = js.get("moves");
        if (moves != null && moves.isArray()) {
            for (JsonValue mm = moves.child; mm != null; mm = mm.next) {
                // A bare string entry sets only the name and keeps type CORE, role ATTACK and zero
                // power and cost. An object entry whose type or role is missing gets the same CORE
                // and ATTACK defaults.
                BattleSnapshot.MoveInfo mi = new BattleSnapshot.MoveInfo();
                if (mm.isString()) {
                    mi.name = mm.asString();
                } else if (mm.isObject()) {
                    mi.name = string(mm, "name");
                    mi.type = string(mm, "type", "CORE");
                    mi.role = string(mm, "role", "ATTACK");
                    mi.power = integer(mm, "power", 0);
                    mi.cost = integer(mm, "cost", 0);
                }
                // Moves whose name is null, empty or whitespace-only are dropped, and so are
                // entries that are neither string nor object. For example ["Bite", {"name":" "},
                // 7] yields one move, Bite.
                String mn = mi.name;
                boolean mnBlank = true;
                if (mn != null) {
                    for (int ci = 0; ci < mn.length(); ) {
                        if (!Character.isWhitespace(mn.codePointAt(ci))) {
                            mnBlank = false;
                            break;
                        }
                        ci += Character.charCount(mn.codePointAt(ci));
                    }
                }
                if (!mnBlank) {
                    b.moves.add(mi);
                }
            }
        }
        return b;
    }

    /**
     * A missing text field becomes the empty string rather than null.
     */
    private static String string(JsonValue js, String key) {
        return string(js, key, "");
    }

    private static String string(JsonValue js, String key, String fallback) {
        JsonValue v = js.get(key);
        // Objects and arrays give the fallback instead of text. Numbers and booleans are converted
        // with asString.
        if (v == null || v.isNull() || v.isObject() || v.isArray()) {
            return fallback;
        }
        return v.asString();
    }

    private static int integer(JsonValue js, String key, int fallback) {
        JsonValue v = js.get(key);
        if (v == null || v.isNull()) {
            return fallback;
        }
        // asInt throws on values it can't convert, such as a non-numeric string. Any
        // RuntimeException yields the fallback instead of aborting the whole parse.
        try {
            return v.asInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonValue js, String key, long fallback) {
        JsonValue v = js.get(key);
        if (v == null || v.isNull()) {
            return fallback;
        }
        try {
            // Follows the same rule as integer but keeps the full long range for revision
            // counters.
            return v.asLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonValue js, String key, boolean fallback) {
        JsonValue v = js.get(key);
        if (v == null || v.isNull()) {
            return fallback;
        }
        // Tries a boolean reading first, then counts a nonzero number as true, and returns the
        // fallback only if both conversions throw.
        try {
            return v.asBoolean();
        } catch (RuntimeException ignored) {
            try {
                return v.asInt() != 0;
            } catch (RuntimeException ignored2) {
                return fallback;
            }
        }
    }
}
