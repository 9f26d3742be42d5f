/*
 * Runs a screen callback by op: 0 calls goBack, and any other op disposes the screen, which
 * BaseScreen.dispose ignores after its first call.
 */
package at.solmerel.bytebeasts.ui;

public final class ScreenCallbackRunnable implements Runnable {

    public final int op;
    public final BaseScreen screen;

    public ScreenCallbackRunnable(BaseScreen screen, int op) {
        this.op = op;
        this.screen = screen;
    }

    @Override
    public void run() {
        switch (op) {
            case 0: screen.goBack(); break;

            default:
                screen.dispose();
                break;
        }
    }

}
