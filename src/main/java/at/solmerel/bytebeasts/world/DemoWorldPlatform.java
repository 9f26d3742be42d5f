/*
 * Simulates a WorldPlatform by reading static volatile fields instead of device sensors, so any
 * code can move the player or change permission and location state, and every instance sees the
 * change. getLocation turns the north and east offsets into latitude and longitude around a fixed
 * origin. getStepsToday grows with the time elapsed since the instance was built. The simulate and
 * reset methods set whole groups of flags at once. Most final methods hand off to PlatformSupport,
 * which mostly returns fixed answers; the three rift camera scan overloads all end in
 * startScanStub and report false.
 */
package at.solmerel.bytebeasts.world;

import text.Strings;

public class DemoWorldPlatform implements WorldPlatform {

    /**
     * Offsets in meters from the origin, north and east positive; getLocation reads them on every
     * call, and none of the simulate methods change them.
     */
    public static volatile double northMeters;
    public static volatile double eastMeters;
    /**
     * Starts true, the same value that reset restores.
     */
    public static volatile boolean debugBuild = true;
    public static volatile boolean preciseLocation;
    public static volatile boolean locationPermission = true;
    public static volatile boolean locationServicesOff;
    public static volatile float headingDegrees;

    /**
     * Fixed centre of the simulated position; the offsets are measured from here.
     */
    public static final double ORIGIN_LAT = 48.20849;
    public static final double ORIGIN_LON = 16.37208;
    /**
     * Time this instance was built; getStepsToday counts its intervals from here.
     */
    private final long startedAt = System.currentTimeMillis();

    /**
     * Restores every static field to its default, including offsets and heading; because the
     * fields are static, this resets all instances together.
     */
    public static void reset() {
        northMeters = 0.0;
        eastMeters = 0.0;
        debugBuild = true;
        preciseLocation = false;
        locationPermission = true;
        locationServicesOff = false;
        headingDegrees = 0f;
    }

    /**
     * With precise location on, permission granted and services on, hasPreciseLocation turns true,
     * the accuracy drops to 6 m and the label switches to the GPS key; offsets and heading stay as
     * they are.
     */
    public static void simulateReleaseWithGps() {
        debugBuild = false;
        preciseLocation = true;
        locationPermission = true;
        locationServicesOff = false;
    }

    /**
     * Turning permission off makes both permission checks and hasPreciseLocation return false;
     * getLocation still reports a position from the offsets.
     */
    public static void simulateReleaseWithoutLocation() {
        debugBuild = false;
        preciseLocation = false;
        locationPermission = false;
        locationServicesOff = false;
    }

    @Override
    public final String appVersion() {
        return PlatformSupport.versionName(this);
    }

    @Override
    public float getHeadingDegrees() {
        return headingDegrees;
    }

    @Override
    public WorldLocation getLocation() {
        // Flat-earth approximation of 111,320 m per degree of latitude: 1,113.2 m north adds 0.01
        // degrees. A degree of longitude shrinks by the cosine of the origin latitude, to about
        // 74,190 m here, so about 742 m east adds 0.01 degrees.
        double latitude = ORIGIN_LAT + northMeters / 111_320.0;
        double longitude = ORIGIN_LON
            + eastMeters / (111_320.0 * Math.cos(Math.toRadians(ORIGIN_LAT)));
        // Reported accuracy is 6 m in precise mode and 25 m otherwise, stamped with the current
        // time.
        return new WorldLocation(
            latitude,
            longitude,
            preciseLocation ? 6f : 25f,
            System.currentTimeMillis()
        );
    }

    @Override
    public String getSourceLabel() {
        // The label depends only on preciseLocation, not on permission or services.
        return Strings.get(preciseLocation ? "world.source.demoGps" : "world.source.demo");
    }

    @Override
    public String getStepSourceLabel() {
        return Strings.get("world.source.demoSteps");
    }

    @Override
    public int getStepsToday() {
        // Counts whole 30 s intervals since construction and adds 25 steps for each, starting from
        // 2350; after 95 s that is 3 intervals, giving 2425.
        int elapsedIntervals = (int) ((System.currentTimeMillis() - startedAt) / 30_000L);
        return 2350 + elapsedIntervals * 25;
    }

    @Override
    public final boolean hasCameraPermission() {
        return PlatformSupport.cameraPermissionGranted(this);
    }

    @Override
    public final boolean hasCompass() {
        return PlatformSupport.compassPresent(this);
    }

    @Override
    public final boolean hasCourseHeading() {
        return PlatformSupport.courseHeadingPresent(this);
    }

    @Override
    public boolean hasFineLocationPermission() {
        // Fine and plain location permission both report the same flag.
        return locationPermission;
    }

    @Override
    public boolean hasLocationPermission() {
        return locationPermission;
    }

    @Override
    public boolean hasPreciseLocation() {
        // Needs all three conditions, so simulateReleaseWithoutLocation turns it off even though
        // it leaves services on.
        return preciseLocation && locationPermission && !locationServicesOff;
    }

    @Override
    public final boolean hasStepPermission() {
        return PlatformSupport.stepPermissionGranted(this);
    }

    @Override
    public boolean isDebugBuild() {
        return debugBuild;
    }

    @Override
    public final boolean isLocationPermissionPermanentlyDenied() {
        return PlatformSupport.locationPermanentlyDenied(this);
    }

    @Override
    public boolean isLocationServiceDisabled() {
        return locationServicesOff;
    }

    @Override
    public boolean isRealLocation() {
        // Reports preciseLocation alone, so it can be true while permission is off.
        return preciseLocation;
    }

    @Override
    public final boolean isRiftScanInFlight() {
        return PlatformSupport.riftScanInFlight(this);
    }

    @Override
    public final void moveAppToBack() {
        PlatformSupport.moveToBack(this);
    }

    @Override
    public final void openAppSettings() {
        PlatformSupport.openSettingsScreen(this);
    }

    @Override
    public final void openLocationSettings() {
        PlatformSupport.openLocationScreen(this);
    }

    @Override
    public final void pulse(int durationMs, float strength) {
        PlatformSupport.vibratePulse(this, durationMs, strength);
    }

    /**
     * Does nothing; permission here changes only through the static fields.
     */
    @Override
    public void requestLocationPermission() {
    }

    @Override
    public final void requestCameraPermission() {
        PlatformSupport.requestCamera(this);
    }

    @Override
    public final void requestStepPermission() {
        PlatformSupport.requestStepAccess(this);
    }

    /**
     * Goes to startScanStub, which returns false and never runs onRecognized.
     */
    @Override
    public final boolean startRiftCameraScan(
        String riftType,
        String riftName,
        long seed,
        String stability,
        boolean drifting,
        Runnable onRecognized
    ) {
        return PlatformSupport.startScanStub(
            this,
            riftType,
            riftName,
            seed,
            stability,
            drifting,
            onRecognized
        );
    }

    @Override
    public final boolean supportsRiftCamera() {
        return PlatformSupport.supportsRiftScanner(this);
    }

    /**
     * startScanWithCallback calls back into the six-argument overload above and passes on only
     * onRecognized, so this also returns false.
     */
    @Override
    public final boolean startRiftCameraScan(
        String riftType,
        String riftName,
        long seed,
        String stability,
        boolean drifting,
        Runnable onRecognized,
        Runnable onCameraUnavailable
    ) {
        return PlatformSupport.startScanWithCallback(
            this,
            riftType,
            riftName,
            seed,
            stability,
            drifting,
            onRecognized,
            onCameraUnavailable
        );
    }

    /**
     * startQuietScan also calls back into the six-argument overload, so the result is false here
     * too.
     */
    @Override
    public final boolean startRiftCameraScan(
        String riftType,
        String riftName,
        Runnable onRecognized
    ) {
        return PlatformSupport.startQuietScan(this, riftType, riftName, onRecognized);
    }
}
