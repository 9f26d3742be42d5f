/*
 * Platform contract the world code uses to read location, heading, steps, permissions and build
 * type, to open system screens, to vibrate, and to start camera rift scans.
 */
package at.solmerel.bytebeasts.world;

public interface WorldPlatform {
    String appVersion();
    float getHeadingDegrees();

    WorldLocation getLocation();

    String getSourceLabel();

    String getStepSourceLabel();

    int getStepsToday();

    boolean hasCameraPermission();

    boolean hasCompass();

    boolean hasCourseHeading();

    boolean hasFineLocationPermission();

    boolean hasLocationPermission();

    boolean hasPreciseLocation();

    boolean hasStepPermission();

    boolean isDebugBuild();

    boolean isLocationPermissionPermanentlyDenied();

    boolean isLocationServiceDisabled();

    boolean isRealLocation();

    boolean isRiftScanInFlight();

    void moveAppToBack();

    void openAppSettings();

    void openLocationSettings();

    void pulse(int durationMs, float strength);

    void requestCameraPermission();

    void requestLocationPermission();

    void requestStepPermission();

    /**
     * Full scan request; returns whether a scan started.
     */
    boolean startRiftCameraScan(String riftType, String riftName, long seed,
                                String stability, boolean drifting, Runnable onRecognized);

    /**
     * Adds a callback for when no camera is available.
     */
    boolean startRiftCameraScan(String riftType, String riftName, long seed,
                                String stability, boolean drifting,
                                Runnable onRecognized, Runnable onCameraUnavailable);

    /**
     * Short form without seed, stability or drift.
     */
    boolean startRiftCameraScan(String riftType, String riftName, Runnable onRecognized);

    boolean supportsRiftCamera();
}
