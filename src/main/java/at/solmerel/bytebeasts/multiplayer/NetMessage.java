/*
 * Carries one parsed API response or a locally built message. Every string starts as "", and
 * snapshot stays null unless a response includes one.
 */
package at.solmerel.bytebeasts.multiplayer;

/** REST/JSON message envelope. */
public final class NetMessage {

    public String type = "";
    public String code = "";
    public String roomCode = "";
    public String playerId = "";
    public String message = "";
    public String playerToken = "";
    public String apiVersion = "";
    public int pollAfterMs;
    public int minClientProtocol;
    public int turnSeconds;
    public int teamPowerBudget;
    public int teamMaxUltimate;
    public boolean duplicate;
    public BattleSnapshot snapshot;

    public String requestId = "";
    public long revision;
    public int actionSecondsRemaining;
    public String action = "";
    public int httpStatus;

    public static NetMessage of(String type) {
        NetMessage m = new NetMessage();
        m.type = type;
        return m;
    }

    public boolean isError() {
        // The check is case-sensitive: only a type of exactly ERROR counts, so "error" does not.
        return "ERROR".equals(type);
    }
}
