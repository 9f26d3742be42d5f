package at.solmerel.bytebeasts.multiplayer;

/** Turn-based battle command types. */
public final class BattleCommand {

    /**
     * Holds only the nested Type enum; no instances are created.
     */
    private BattleCommand() {}

    public enum Type { USE_MOVE, FOCUS, SWAP, FORFEIT }
}
