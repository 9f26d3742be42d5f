/*
 * Static hooks that take the platform as an argument; DemoWorldPlatform routes its final methods
 * through them. Most hooks ignore the platform and return a fixed answer or do nothing. A few read
 * back from the platform: the location permission and real-location checks, and the two scan
 * helpers that call the platform's six-argument startRiftCameraScan.
 */
package at.solmerel.bytebeasts.world;

import text.Strings;

public final class PlatformSupport {

    public static String versionName(WorldPlatform platform) {
        // Returns the same constant for every platform.
        return "0.3.0";
    }

    public static String stepsUnavailableLabel(WorldPlatform platform) {
        return Strings.get("world.steps.noSensor");
    }

    public static boolean cameraPermissionGranted(WorldPlatform platform) {
        return true;
    }

    public static boolean compassPresent(WorldPlatform platform) {
        return false;
    }

    public static boolean courseHeadingPresent(WorldPlatform platform) {
        return false;
    }

    /**
     * Only reads the platform's own flag back, so the answer is whatever that implementation
     * reports.
     */
    public static boolean locationPermissionGranted(WorldPlatform platform) {
        return platform.hasLocationPermission();
    }

    public static boolean hasDefaultPermission(WorldPlatform platform) {
        return true;
    }

    public static boolean isLocationReal(WorldPlatform platform) {
        return platform.isRealLocation();
    }

    public static boolean stepPermissionGranted(WorldPlatform platform) {
        return true;
    }

    public static boolean isAppLaunchBlocked(WorldPlatform platform) {
        return false;
    }

    public static boolean locationPermanentlyDenied(WorldPlatform platform) {
        return false;
    }

    public static boolean isLocationSpoofed(WorldPlatform platform) {
        return false;
    }

    public static boolean riftScanInFlight(WorldPlatform platform) {
        return false;
    }

    public static void moveToBack(WorldPlatform platform) {
    }

    public static void openSettingsScreen(WorldPlatform platform) {
    }

    public static void openLocationScreen(WorldPlatform platform) {
    }

    public static void vibratePulse(WorldPlatform platform, int durationMs, float strength) {
    }

    public static void requestCamera(WorldPlatform platform) {
    }

    public static void requestLocation(WorldPlatform platform) {
    }

    public static void requestStepAccess(WorldPlatform platform) {
    }

    /**
     * Ignores every argument, never runs onRecognized and always returns false.
     */
    public static boolean startScanStub(WorldPlatform platform, String riftType, String riftName,
                                        long seed, String stability, boolean drifting,
                                        Runnable onRecognized) {
        return false;
    }

    /**
     * Forwards everything except onCameraUnavailable to the platform's six-argument overload and
     * returns its result; with DemoWorldPlatform that ends in startScanStub and false.
     */
    public static boolean startScanWithCallback(WorldPlatform platform, String riftType, String riftName,
                                                long seed, String stability, boolean drifting,
                                                Runnable onRecognized, Runnable onCameraUnavailable) {
        return platform.startRiftCameraScan(
            riftType, riftName, seed, stability, drifting, onRecognized);
    }

    /**
     * The result is whatever the platform's six-argument overload returns.
     */
    public static boolean startQuietScan(WorldPlatform platform, String riftType, String riftName,
                                         Runnable onRecognized) {
        // Passes seed 0, stability "QUIET" and no drift.
        return platform.startRiftCameraScan(riftType, riftName, 0L, "QUIET", false, onRecognized);
    }

    public static float getHeadingOffset(WorldPlatform platform) {
        return 0f;
    }

    public static boolean supportsRiftScanner(WorldPlatform platform) {
        return false;
    }
}
