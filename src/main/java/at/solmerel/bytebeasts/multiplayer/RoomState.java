package at.solmerel.bytebeasts.multiplayer;

import java.util.Locale;

/** Multiplayer room lifecycle. */
public enum RoomState {
    WAITING,
    READY_CHECK,
    IN_BATTLE,
    FINISHED;

    /** Wire string from the server; unknown values degrade safely to {@link #WAITING}. */
    public static RoomState fromWire(String wire) {
        if (wire == null) return WAITING;
        try {
            // Wire text must equal a constant name after trimming and uppercasing, so " in_battle
            // " gives IN_BATTLE. Renaming a constant changes which wire values match.
            return RoomState.valueOf(wire.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return WAITING;
        }
    }

    public boolean isLobby() {
        return this == WAITING || this == READY_CHECK;
    }
}
