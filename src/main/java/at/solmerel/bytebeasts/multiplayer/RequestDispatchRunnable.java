package at.solmerel.bytebeasts.multiplayer;

/** Runs one of two request callback dispatches, selected by {@code mode}. */
public final class RequestDispatchRunnable implements Runnable {
    public final int mode;
    public final MultiplayerClient.RequestCallback callback;

    public RequestDispatchRunnable(MultiplayerClient.RequestCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Only mode 0 takes the primary dispatch; every other value, negatives included, takes the
        // fallback.
        switch (mode) {
            case 0:
                callback.failure(MultiplayerClient.ERROR_NETWORK, 0);
                break;
            default:
                callback.failure(MultiplayerClient.ERROR_NETWORK, 0);
                break;
        }
    }
}
