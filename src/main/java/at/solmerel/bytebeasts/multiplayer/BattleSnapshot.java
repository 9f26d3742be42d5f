/*
 * Holds one parsed battle state: room and phase, timers, the fields describing the latest event,
 * and each player with a team of beasts and their moves. String fields start as "" and lists start
 * empty, matching the parser's fallbacks, so missing keys leave empty values rather than null.
 */
package at.solmerel.bytebeasts.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** Battle snapshot received from the server. */
public final class BattleSnapshot {

    public String roomCode = "";
    public long revision;
    /** Wire phase; see {@link RoomState}. */
    public String phase = RoomState.WAITING.name();
    public String activePlayerId = "";
    public String winnerPlayerId = "";
    public String finishReason = "";
    public String eventText = "";
    public int actionSecondsRemaining;
    public int turnSeconds;
    public String arenaField = "";
    public String lastEventType = "";
    public long lastEventRevision;
    public String lastEventActorPlayerId = "";
    public String lastEventMove = "";
    public String lastEventVisual = "";
    public int lastEventDamage;
    public boolean lastEventCritical;
    public String lastEventEffectiveness = "";
    public boolean lastEventFieldBoost;
    public String lastEventStatus = "";
    public boolean lastEventFizzled;
    public int lastEventGain;
    public int lastEventDotDamage;
    public String lastEventSwapBeastId = "";
    public String lastEventAutoSwapBeastId = "";
    public String lastEventReason = "";
    public String lastEventTargetPlayerId = "";
    public String lastEventTargetBeastId = "";
    /**
     * Keeps server order without the non-object entries. opponentOf and player search it front to
     * back.
     */
    public List<PlayerState> players = new ArrayList<>();

    /** Convenience wire state as an enum (WAITING if unknown). */
    public RoomState state() {
        return RoomState.fromWire(phase);
    }

    /** The first player whose id isn't {@code myPlayerId} (null-safe). */
    public PlayerState opponentOf(String myPlayerId) {
        // Returns the first player whose id differs, so a list holding only the caller's own
        // entry, or an empty list, gives null. A player with an empty id also counts as an
        // opponent.
        if (myPlayerId == null) return null;
        for (PlayerState p : players) {
            if (!myPlayerId.equals(p.playerId)) return p;
        }
        return null;
    }

    public PlayerState player(String playerId) {
        // Matches playerId exactly and case-sensitively; if ids repeat, the first match wins.
        if (playerId == null) return null;
        for (PlayerState p : players) {
            if (playerId.equals(p.playerId)) return p;
        }
        return null;
    }

    public static final class PlayerState {
        public String playerId = "";
        public String displayName = "";
        public boolean ready;
        public boolean left;
        public int activeTeamIndex;
        public List<BeastState> team = new ArrayList<>();

        /** The currently active beast (clamped safely). */
        public BeastState active() {
            if (team.isEmpty()) return null;
            // Clamps the index into the team. For example, index 5 with three beasts gives index
            // 2, and index -1 gives index 0.
            int i = Math.max(0, Math.min(activeTeamIndex, team.size() - 1));
            return team.get(i);
        }
    }

    public static final class BeastState {
        public String beastId = "";
        public int hp, maxHp, stamina, maxStamina;
        public String status = "";
        public int statusTurns;
        public boolean knockedOut;
        public List<MoveInfo> moves = new ArrayList<>();
    }

    public static final class MoveInfo {
        public String name = "";
        public String type = "CORE";
        public String role = "ATTACK";
        public int power;
        public int cost;
    }
}
