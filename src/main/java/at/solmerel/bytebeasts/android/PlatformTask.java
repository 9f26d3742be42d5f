package at.solmerel.bytebeasts.android;

/**
 * Runs one world-platform action chosen by index, so it can be posted as a plain Runnable.
 */
public final class PlatformTask implements Runnable {
    public final int index;
    public final AndroidWorldPlatform platform;

    public PlatformTask(AndroidWorldPlatform platform, int index) {
        this.index = index;
        this.platform = platform;
    }

    @Override
    public final void run() {
        // Indexes 0 to 5 pick a specific action. Any other value, including a negative one, moves
        // the app to the back.
        switch (index) {
            case 0:
                AndroidWorldPlatform.runRegisterLocationUpdates(platform);
                return;
            case 1:
                AndroidWorldPlatform.runCameraPermissionRequest(platform);
                return;
            case 2:
                AndroidWorldPlatform.runStepPermissionRequest(platform);
                return;
            case 3:
                AndroidWorldPlatform.runLocationPermissionRequest(platform);
                return;
            case 4:
                AndroidWorldPlatform.runOpenAppSettings(platform);
                return;
            case 5:
                AndroidWorldPlatform.runOpenLocationSettings(platform);
                return;
            default:
                AndroidWorldPlatform.runMoveAppToBack(platform);
        }
    }
}
