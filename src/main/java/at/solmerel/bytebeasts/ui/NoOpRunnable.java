package at.solmerel.bytebeasts.ui;

/**
 * A Runnable whose run does nothing.
 */
public final class NoOpRunnable implements Runnable {

    @Override
    public void run() {
    }

}
