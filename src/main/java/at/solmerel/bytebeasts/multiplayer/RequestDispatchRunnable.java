package at.solmerel.bytebeasts.multiplayer;

/** Reports a network failure (ERROR_NETWORK, status 0) to {@code callback}, whatever the {@code mode}. */
public final class RequestDispatchRunnable implements Runnable {
    public final int mode;
    public final MultiplayerClient.RequestCallback callback;

    public RequestDispatchRunnable(MultiplayerClient.RequestCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Mode 0 and every other value, negatives included, make the same failure call.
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
