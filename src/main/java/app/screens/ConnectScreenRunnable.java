/*
 * Deferred action that opens the connect screen from the multiplayer hub. Kind 0 passes the hub's
 * roomCode as the second argument, and any other kind passes null, which makes the connect screen
 * skip its notice row.
 */
package app.screens;

public final class ConnectScreenRunnable implements Runnable {
    // Fields
    public final int kind;
    public final MultiplayerHubScreen screen;

    // Methods
    public ConnectScreenRunnable(MultiplayerHubScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                screen.switchTo(new MultiplayerConnectScreen(screen.game, screen.roomCode));
                return;
            default:
                screen.switchTo(new MultiplayerConnectScreen(screen.game, null));
        }
    }
}
