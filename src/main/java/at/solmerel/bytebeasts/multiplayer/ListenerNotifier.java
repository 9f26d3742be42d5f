/*
 * Offers three static notify methods with empty bodies, so calling them neither touches the
 * listener nor has any other effect.
 */
package at.solmerel.bytebeasts.multiplayer;

/** No-op default callbacks for {@link MultiplayerClient.Listener}. */
public final class ListenerNotifier {
    public static void notifyConnectionChanged(MultiplayerClient.Listener l, boolean connected, String reason) {}

    public static void notifyState(MultiplayerClient.Listener l, boolean connected) {}

    public static void notifyMessage(MultiplayerClient.Listener l, NetMessage m) {}
}
