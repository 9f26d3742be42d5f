/*
 * Wraps one of seven AndroidWorldPlatform actions as a Runnable, chosen by an index fixed at
 * construction, so the action can be handed to code that runs Runnables.
 */
package at.solmerel.bytebeasts.android;

public final class PlatformTask implements Runnable {
    /**
     * Each run repeats the same action for this index.
     */
    public final int index;
    public final AndroidWorldPlatform platform;

    public PlatformTask(AndroidWorldPlatform platform, int index) {
        this.index = index;
        this.platform = platform;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                platform.registerLocationUpdates();
                return;
            case 1:
                platform.runCameraPermissionRequest();
                return;
            case 2:
                platform.runStepPermissionRequest();
                return;
            case 3:
                platform.runLocationPermissionRequest();
                return;
            case 4:
                platform.runOpenAppSettings();
                return;
            case 5:
                platform.runOpenLocationSettings();
                return;
            // Any index outside 0 to 5, negatives included, moves the app to the back.
            default:
                platform.runMoveAppToBack();
        }
    }
}
