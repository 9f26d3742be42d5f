/*
 * Supplies the game world with the device's location, compass heading, daily step count,
 * permission prompts, vibration and a camera rift-scan screen on Android. start() registers the
 * object itself as sensor and location listener and stop() removes it. The framework callbacks
 * update volatile fields (latest fix, heading, declination, step count) that the getters read from
 * any thread. Step totals and the day they belong to are kept in SharedPreferences, so counts
 * survive restarts and reset on a new calendar day. The host activity must forward permission
 * results to onPermissionsResult and activity results to handleActivityResult, which ends a scan
 * begun by startRiftCameraScan.
 */
package at.solmerel.bytebeasts.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import at.solmerel.bytebeasts.world.PlatformSupport;
import at.solmerel.bytebeasts.world.WorldLocation;
import at.solmerel.bytebeasts.world.WorldPlatform;

import text.KeyBuilder;
import text.Strings;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Acts as its own SensorEventListener and LocationListener, so unregisterListener(this) and
 * removeUpdates(this) in stop() detach every sensor and provider registration at once.
 */
public class AndroidWorldPlatform implements WorldPlatform, SensorEventListener,
        LocationListener {
    /**
     * Name of the private preferences file holding steps_today, step_day, last_counter,
     * counter_boot and the asked_location, asked_steps and asked_camera flags.
     */
    static final String PREFS = "bytebeasts_world";
    static final int REQUEST_LOCATION = 43;
    static final int REQUEST_STEPS = 44;
    static final int REQUEST_CAMERA = 45;
    /**
     * Coordinates that getLocation returns, with accuracy 9999, whenever there is no permitted
     * fix.
     */
    private static final double FALLBACK_LAT = 48.208490;
    private static final double FALLBACK_LON = 16.372080;
    /**
     * A fix counts as precise only with accuracy of at most 100 m and an age of at most 3 minutes.
     */
    private static final float PRECISE_MAX_ACCURACY_M = 100f;
    private static final long PRECISE_MAX_AGE_MS = 3 * 60_000L;
    /**
     * consider drops candidates older than 30 minutes and replaces a current fix of that age with
     * any valid candidate.
     */
    private static final long FIX_MAX_AGE_MS = 30 * 60_000L;
    /**
     * Once no rotation event has arrived for 3 seconds, hasCompass turns false and heading falls
     * back to the GPS course.
     */
    private static final long SENSOR_SILENCE_MS = 3_000L;
    /**
     * A fix's bearing serves as heading only when the fix is at most 15 s old and its speed is at
     * least 0.6 m/s.
     */
    private static final long COURSE_MAX_AGE_MS = 15_000L;
    private static final float COURSE_MIN_SPEED = 0.6f;
    /**
     * Caps the steps added by one step-counter event, so a huge jump in the counter cannot inflate
     * the day's total.
     */
    private static final int MAX_STEP_DELTA = 60_000;

    /**
     * Smooths the raw azimuth before declination is added; the 0.15 factor is handed to the filter
     * defined in RiftScanActivity.
     */
    private final RiftScanActivity.HeadingFilter headingFilter =
            new RiftScanActivity.HeadingFilter(0.15f);

    private final Activity activity;
    private final LocationManager locationManager;
    private final SensorManager sensorManager;
    private final SharedPreferences prefs;
    /**
     * Written only through accept and read by the getters from any thread, hence volatile.
     */
    private volatile Location latestLocation;
    /**
     * Already corrected by declination and normalised to the range 0 to under 360 degrees.
     */
    private volatile float sensorHeading;
    private volatile float declination;
    /**
     * Fix at which the declination was last computed; a new value is computed once a fix lies more
     * than 10 km from it.
     */
    private Location declinationComputedFor;

    /**
     * True from the start of a scan until handleActivityResult or a failed launch clears it; while
     * set, further scan requests launch nothing.
     */
    private volatile boolean scanInFlight;
    private volatile Runnable pendingRiftScanCallback;
    private volatile Runnable pendingRiftScanUnavailable;
    private volatile boolean locationUpdatesRegistered;
    private volatile boolean rotationRegistered;
    private volatile boolean stepSensorRegistered;
    /**
     * Mirrors steps_today in the preferences and is zeroed by ensureCurrentStepDay when the day
     * changes.
     */
    private volatile int stepsToday;
    /**
     * elapsedRealtime in ms of the last rotation event; 0 means none has arrived yet.
     */
    private volatile long lastRotationEventAt;
    /**
     * Time of the last registration posted by ensureLocationUpdates, used to throttle it to once
     * per 10 s.
     */
    private volatile long lastRegisterRequestAt;
    private Sensor rotationSensor;
    private Sensor activeStepSensor;
    /**
     * State of the accelerometer step detector: the time of the last counted step and whether a
     * peak has been seen since.
     */
    private long lastAccelStepAt;
    private boolean accelPeakArmed;

    /**
     * Loads the stored count, then ensureCurrentStepDay zeroes it if it was saved on another day.
     * Either system service may be null; the methods that use them check for that.
     */
    public AndroidWorldPlatform(Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        stepsToday = prefs.getInt("steps_today", 0);
        ensureCurrentStepDay();
    }

    /**
     * Each register method returns early when its listener is already registered, so start can be
     * run again, as after every permission result, without duplicating listeners.
     */
    public void start() {
        registerStepSensor();
        registerCompass();
        registerLocationUpdates();
    }

    /**
     * Clearing the flags lets the next start register everything afresh; errors from
     * removeUpdates, such as a revoked permission, are ignored.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        stepSensorRegistered = false;
        rotationRegistered = false;
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        locationUpdatesRegistered = false;
    }

    @Override
    public WorldLocation getLocation() {
        Location fix = latestLocation;
        if (fix == null) {
            ensureLocationUpdates();
        }
        if (fix != null && hasLocationPermission()) {
            return new WorldLocation(fix.getLatitude(), fix.getLongitude(),
                    fix.hasAccuracy() ? fix.getAccuracy() : 9999f, fix.getTime());
        }
        return new WorldLocation(FALLBACK_LAT, FALLBACK_LON, 9999f,
                System.currentTimeMillis());
    }

    @Override
    public boolean hasLocationPermission() {
        return granted(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                || granted(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean hasFineLocationPermission() {
        return granted(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean isRealLocation() {
        return hasLocationPermission() && latestLocation != null;
    }

    @Override
    public boolean hasPreciseLocation() {
        Location fix = latestLocation;
        if (fix == null) {
            ensureLocationUpdates();
            return false;
        }
        return hasFineLocationPermission() && !isLocationServiceDisabled()
                && fix.hasAccuracy() && fix.getAccuracy() <= PRECISE_MAX_ACCURACY_M
                && ageMs(fix) <= PRECISE_MAX_AGE_MS;
    }

    @Override
    public boolean isLocationServiceDisabled() {
        if (locationManager == null || !hasLocationPermission()) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return !locationManager.isLocationEnabled();
            }
            return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    @Override
    public String getSourceLabel() {
        if (!hasLocationPermission()) {
            return Strings.get("world.source.noPermission");
        }
        if (isLocationServiceDisabled()) {
            return Strings.get("world.source.servicesOff");
        }
        Location fix = latestLocation;
        if (fix == null) {
            return Strings.get("world.source.finding");
        }
        int meters = Math.round(fix.hasAccuracy() ? fix.getAccuracy() : 9999f);
        if (!hasFineLocationPermission()) {
            return Strings.format("world.source.coarse", meters);
        }
        if (ageMs(fix) > PRECISE_MAX_AGE_MS) {
            return Strings.format("world.source.stale", meters);
        }
        return Strings.format("world.source.gps", meters);
    }

    @Override
    public boolean hasCameraPermission() {
        return granted(android.Manifest.permission.CAMERA);
    }

    @Override
    public boolean hasCompass() {
        return rotationSensor != null && lastRotationEventAt > 0
                && SystemClock.elapsedRealtime() - lastRotationEventAt < SENSOR_SILENCE_MS;
    }

    @Override
    public boolean hasCourseHeading() {
        if (hasCompass()) {
            return false;
        }
        Location fix = latestLocation;
        return fix != null
                && fix.hasBearing()
                && fix.hasSpeed() && fix.getSpeed() >= COURSE_MIN_SPEED
                && ageMs(fix) <= COURSE_MAX_AGE_MS;
    }

    @Override
    public float getHeadingDegrees() {
        if (hasCompass()) {
            return sensorHeading;
        }
        if (hasCourseHeading()) {
            return latestLocation.getBearing();
        }
        return 0f;
    }

    @Override
    public boolean hasStepPermission() {
        return hasActivityPermission();
    }

    @Override
    public int getStepsToday() {
        ensureCurrentStepDay();
        return stepsToday;
    }

    @Override
    public String getStepSourceLabel() {
        if (activeStepSensor == null) {
            return Strings.get(hasActivityPermission()
                    ? "world.steps.noSensor" : "world.steps.noPermission");
        }
        if (!stepSensorRegistered) {
            return Strings.get("world.steps.paused");
        }
        if (activeStepSensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            return Strings.get("world.steps.counter");
        }
        if (activeStepSensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            return Strings.get("world.steps.detector");
        }
        return Strings.get(hasActivityPermission()
                ? "world.steps.accel" : "world.steps.accelNoPermission");
    }

    @Override
    public boolean isLocationPermissionPermanentlyDenied() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !hasLocationPermission()
                && prefs.getBoolean("asked_location", false)
                && !PermissionHelper.shouldShowLocationRationale(activity);
    }

    @Override
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasFineLocationPermission()) {
            runOnUi(this::runLocationPermissionRequest);
        }
    }

    @Override
    public void requestStepPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasActivityPermission()) {
            runOnUi(this::runStepPermissionRequest);
        }
    }

    @Override
    public void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasCameraPermission()) {
            runOnUi(this::runCameraPermissionRequest);
        }
    }

    @Override
    public void openAppSettings() {
        runOnUi(this::runOpenAppSettings);
    }

    @Override
    public void openLocationSettings() {
        runOnUi(this::runOpenLocationSettings);
    }

    @Override
    public void moveAppToBack() {
        runOnUi(this::runMoveAppToBack);
    }

    @Override
    public void pulse(int durationMs, float intensity) {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            int duration = Math.max(12, Math.min(180, durationMs));
            int amplitude = Math.max(24, Math.min(255, Math.round(intensity * 255f)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Runs start whatever the request code, so newly granted location or step permissions take
     * effect at once.
     */
    public void onPermissionsResult(int requestCode) {
        start();
    }

    @Override
    public boolean supportsRiftCamera() {
        try {
            return activity.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    || Camera.getNumberOfCameras() > 0;
        } catch (RuntimeException unavailable) {
            return activity.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }
    }

    @Override
    public String appVersion() {
        try {
            String name = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            return name != null ? name : PlatformSupport.versionName(this);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return PlatformSupport.versionName(this);
        }
    }

    @Override
    public boolean isDebugBuild() {
        return (activity.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Text for these keys is looked up here and placed in the intent, so the scan screen receives
     * it ready to display.
     */
    private static final String[] SCANNER_KEYS = {
            "world.ar.header",
            "world.ar.phase.sweep", "world.ar.phase.align",
            "world.ar.phase.stabilize", "world.ar.phase.opening",
            "world.ar.hint.sweep", "world.ar.hint.sweepNoSensor",
            "world.ar.hint.align", "world.ar.hint.volatile",
            "world.ar.hint.unstable", "world.ar.hint.stabilize",
            "world.ar.hint.opening", "world.ar.resolving",
            "world.ar.alignSignal", "world.ar.holdDirection",
            "world.ar.turnLeft", "world.ar.turnRight",
            "world.ar.centering", "world.ar.riftLocked",
            "world.ar.touchHold", "world.ar.stabilizing",
            "world.ar.riftOpen", "world.ar.recoverLeft",
            "world.ar.recoverRight",
            "world.ar.spike.ember", "world.ar.spike.aqua",
            "world.ar.spike.flora", "world.ar.spike.static",
            "world.ar.spike.mystic", "world.ar.spike.default",
            "world.ar.sweepAmount", "world.ar.close"
    };

    @Override
    public final boolean startRiftCameraScan(String typeName, String mood, Runnable callback) {
        return PlatformSupport.startQuietScan(
                this, typeName, mood, callback);
    }

    @Override
    public boolean startRiftCameraScan(String typeName, String mood, long seed,
            String stability, boolean richBand, Runnable callback) {
        return startRiftCameraScan(typeName, mood, seed, stability,
                richBand, callback, null);
    }

    @Override
    public boolean startRiftCameraScan(String typeName, String mood, long seed,
            String stability, boolean richBand,
            Runnable callback, Runnable unavailable) {
        if (!supportsRiftCamera() || isCameraPermanentlyDenied()) {
            return false;
        }
        if (scanInFlight) {
            return true;
        }
        scanInFlight = true;
        pendingRiftScanCallback = callback;
        pendingRiftScanUnavailable = unavailable;
        HashMap<String, String> labels = new HashMap<>();
        for (String key : SCANNER_KEYS) {
            labels.put(key, Strings.get(key));
        }
        // A type of UNKNOWN, in any case, gets its own text; any other type is labelled through
        // KeyBuilder with the type. prefix.
        String type = "UNKNOWN".equalsIgnoreCase(typeName)
                ? Strings.get("world.meta.typeUnknown")
                : KeyBuilder.label("type.", typeName);
        String phase = KeyBuilder.label("stability.", stability);
        String seconds = Strings.get("world.meta.drifting");
        Intent intent = RiftScanActivity.createIntent(
                activity, typeName, mood, seed, stability, richBand);
        RiftScanActivity.putStrings(intent, labels, type, phase, seconds);
        // The launch is posted to the UI thread, so this method may be called from any thread.
        activity.runOnUiThread(() -> launchRiftScan(intent));
        return true;
    }

    @Override
    public boolean isRiftScanInFlight() {
        return scanInFlight;
    }

    /**
     * Returns false for other request codes, so the host can pass those results on elsewhere.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RiftScanActivity.REQUEST_CODE) {
            return false;
        }
        // State is cleared before the callbacks run, so a callback may start a new scan. Results
        // other than OK and RESULT_CAMERA_UNAVAILABLE run neither callback.
        Runnable callback = pendingRiftScanCallback;
        Runnable unavailable = pendingRiftScanUnavailable;
        pendingRiftScanCallback = null;
        pendingRiftScanUnavailable = null;
        scanInFlight = false;
        if (resultCode == Activity.RESULT_OK && callback != null) {
            callback.run();
        } else if (resultCode == RiftScanActivity.RESULT_CAMERA_UNAVAILABLE
                && unavailable != null) {
            unavailable.run();
        }
        return true;
    }

    /**
     * Same test as for location: not granted, asked before, and no rationale offered any more.
     */
    private boolean isCameraPermanentlyDenied() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !hasCameraPermission()
                && prefs.getBoolean("asked_camera", false)
                && !PermissionHelper.shouldShowCameraRationale(activity);
    }

    void runCameraPermissionRequest() {
        // The flag is stored before the dialog, so isCameraPermanentlyDenied can later tell never
        // asked from refused for good.
        prefs.edit().putBoolean("asked_camera", true).apply();
        PermissionHelper.requestPlatformCameraPermission(
                activity, new String[]{android.Manifest.permission.CAMERA});
    }

    /**
     * If the launch throws, the scan state is reset as handleActivityResult would reset it, and
     * only the unavailable callback runs.
     */
    void launchRiftScan(Intent intent) {
        try {
            activity.startActivityForResult(intent, RiftScanActivity.REQUEST_CODE);
        } catch (RuntimeException refused) {
            scanInFlight = false;
            Runnable unavailable = pendingRiftScanUnavailable;
            pendingRiftScanCallback = null;
            pendingRiftScanUnavailable = null;
            if (unavailable != null) {
                unavailable.run();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        consider(location);
    }

    @Override
    public void onProviderEnabled(String provider) {
        locationUpdatesRegistered = false;
        registerLocationUpdates();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotation = new float[9];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            float raw = azimuthFromRotation(rotation);
            float magnetic = (headingFilter.update(raw) + declination) % 360f;
            sensorHeading = magnetic < 0 ? magnetic + 360f : magnetic;
            lastRotationEventAt = SystemClock.elapsedRealtime();
            return;
        }
        // Rolls the day over before adding, so steps taken after midnight count toward the new
        // day.
        ensureCurrentStepDay();
        if (type == Sensor.TYPE_STEP_COUNTER) {
            // The step counter reports a running total since boot. With a stored 5000 and a
            // reading of 5120 in the same boot, 120 are added; a reading of 40 counts all 40; the
            // very first reading (stored -1) only sets the baseline.
            int counter = Math.max(0, (int) event.values[0]);
            int previous = prefs.getInt("last_counter", -1);
            // Boot time is compared in minutes with a 2-minute tolerance, because wall-clock time
            // minus uptime varies slightly between readings.
            long boot = bootEpochMinutes();
            long rememberedBoot = prefs.getLong("counter_boot", boot);
            // A counter that went backwards or a changed boot time means the device rebooted.
            int delta = previous < 0 ? 0
                    : counter < previous || Math.abs(boot - rememberedBoot) > 2
                    ? counter : counter - previous;
            addSteps(Math.min(MAX_STEP_DELTA, Math.max(0, delta)));
            prefs.edit().putInt("last_counter", counter)
                    .putLong("counter_boot", boot).apply();
        } else if (type == Sensor.TYPE_STEP_DETECTOR) {
            // A step detector event stands for at least one step.
            addSteps(Math.max(1, Math.round(event.values[0])));
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Acceleration magnitude in m/s², near 9.81 at rest. A step arms above 11.35, counts
            // when the value drops below 10.15, and at most one step counts per 280 ms.
            double g = Math.sqrt(x * x + y * y + z * z);
            long now = System.currentTimeMillis();
            // Count a step when the magnitude rises above the peak threshold and falls back again.
            if (g > 11.35) {
                accelPeakArmed = true;
            }
            if (accelPeakArmed && g < 10.15 && now - lastAccelStepAt > 280) {
                accelPeakArmed = false;
                lastAccelStepAt = now;
                addSteps(1);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void runMoveAppToBack() {
        activity.moveTaskToBack(true);
    }

    /**
     * If no location settings screen can be opened, the app's own settings page is shown instead.
     */
    void runOpenLocationSettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException noSettings) {
            openAppSettings();
        }
    }

    void runStepPermissionRequest() {
        prefs.edit().putBoolean("asked_steps", true).apply();
        PermissionHelper.requestStepPermission(
                activity, new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION});
    }

    /**
     * Synchronized with ensureCurrentStepDay, so a rollover and an increment cannot interleave;
     * each write also stores the current day key.
     */
    private synchronized void addSteps(int amount) {
        if (amount <= 0) {
            return;
        }
        stepsToday += amount;
        prefs.edit().putInt("steps_today", stepsToday)
                .putInt("step_day", dayKey()).apply();
    }

    /**
     * Compares the stored day key with today's; on a mismatch, or with nothing stored (-1), both
     * the stored and in-memory counts are zeroed.
     */
    private synchronized void ensureCurrentStepDay() {
        int day = dayKey();
        if (prefs.getInt("step_day", -1) != day) {
            prefs.edit().putInt("step_day", day)
                    .putInt("steps_today", 0).apply();
            stepsToday = 0;
        }
    }

    /**
     * The sensor lookup is cached; if registerListener fails, the flag stays false and the next
     * start tries again.
     */
    private void registerCompass() {
        if (sensorManager == null || rotationRegistered) {
            return;
        }
        if (rotationSensor == null) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (rotationSensor != null) {
            rotationRegistered = sensorManager.registerListener(this, rotationSensor,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Prefers the step counter, then the step detector, both only with activity permission, then
     * the accelerometer. When permission arrives later and a different type is chosen, the old
     * sensor is unregistered first. The accelerometer gets the faster game rate so short peaks can
     * be detected.
     */
    private void registerStepSensor() {
        if (sensorManager == null) {
            return;
        }
        try {
            Sensor counter = hasActivityPermission()
                    ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) : null;
            Sensor detector = hasActivityPermission()
                    ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) : null;
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor selected = counter != null ? counter : detector != null ? detector : accel;
            if (stepSensorRegistered && activeStepSensor != null && selected != null
                    && selected.getType() != activeStepSensor.getType()) {
                sensorManager.unregisterListener(this, activeStepSensor);
                stepSensorRegistered = false;
            }
            if (!stepSensorRegistered) {
                activeStepSensor = selected;
                if (activeStepSensor != null) {
                    int delay = activeStepSensor.getType() == Sensor.TYPE_ACCELEROMETER
                            ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_NORMAL;
                    stepSensorRegistered = sensorManager.registerListener(
                            this, activeStepSensor, delay);
                }
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Below Android Q there is no activity recognition permission, so it counts as granted.
     */
    private boolean hasActivityPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || granted(android.Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /**
     * Below Android M permissions are granted at install time, so every check passes.
     */
    private boolean granted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs at most once per 10 s and posts to the UI thread, because getters such as getLocation
     * may call it from other threads.
     */
    private void ensureLocationUpdates() {
        if (locationUpdatesRegistered || !hasLocationPermission()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastRegisterRequestAt < 10_000L) {
            return;
        }
        lastRegisterRequestAt = now;
        activity.runOnUiThread(this::registerLocationUpdates);
    }

    /**
     * Seeds latestLocation from the last known fixes, then requests GPS (fine permission only,
     * every 2.5 s, no minimum distance) and network (every 10 s, 5 m). The flag turns true only if
     * a provider was registered, so a later call can try again.
     */
    void registerLocationUpdates() {
        if (locationUpdatesRegistered || locationManager == null || !hasLocationPermission()) {
            return;
        }
        try {
            consider(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            consider(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            boolean anyRegistered = false;
            if (hasFineLocationPermission()
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        2500L, 0f, this, Looper.getMainLooper());
                anyRegistered = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        10_000L, 5f, this, Looper.getMainLooper());
                anyRegistered = true;
            }
            locationUpdatesRegistered = anyRegistered;
        } catch (SecurityException | IllegalArgumentException ignored) {
            locationUpdatesRegistered = false;
        }
    }

    /**
     * Like isLocationPermissionPermanentlyDenied but for fine permission alone, so a holder of
     * coarse permission can still be sent to settings.
     */
    private boolean isFinePermanentlyDenied() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !hasFineLocationPermission()
                && prefs.getBoolean("asked_location", false)
                && !PermissionHelper.shouldShowLocationRationale(activity);
    }

    /**
     * When fine permission is refused for good, the app settings open, since a dialog would no
     * longer appear. Asking for both permissions lets the user choose approximate location.
     */
    void runLocationPermissionRequest() {
        if (isFinePermanentlyDenied()) {
            openAppSettings();
            return;
        }
        prefs.edit().putBoolean("asked_location", true).apply();
        PermissionHelper.requestLocationPermissions(
                activity, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                });
    }

    /**
     * Falls back to the general settings screen; a failure there too is ignored.
     */
    void runOpenAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException noDetails) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Runs the action at once on the main thread; from any other thread it is posted.
     */
    private void runOnUi(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    // Keeps the newer or more accurate of the current fix and the candidate.
    private void consider(Location candidate) {
        // Rejects null candidates, those older than 30 minutes and those with NaN coordinates.
        if (candidate == null || ageMs(candidate) > FIX_MAX_AGE_MS
                || Double.isNaN(candidate.getLatitude())
                || Double.isNaN(candidate.getLongitude())) {
            return;
        }
        Location current = latestLocation;
        if (current == null || ageMs(current) > FIX_MAX_AGE_MS) {
            accept(candidate);
            return;
        }
        // A positive ageDelta means the candidate is newer. It wins when over a minute newer, when
        // not older and at most 25 m less accurate, or when strictly more accurate. With the
        // current fix at 30 m and 20 s old, a 50 m candidate 5 s old wins (50 <= 55), but an 80 m
        // one loses.
        long ageDelta = ageMs(current) - ageMs(candidate);
        float candidateAccuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : 9999f;
        float currentAccuracy = current.hasAccuracy() ? current.getAccuracy() : 9999f;
        if (ageDelta > 60_000L || ageDelta >= 0
                && candidateAccuracy <= currentAccuracy + 25f
                || candidateAccuracy < currentAccuracy) {
            accept(candidate);
        }
    }

    /**
     * Declination changes slowly with position, so it is recomputed only for the first fix or
     * after moving more than 10 km; on failure the previous value is kept.
     */
    private void accept(Location candidate) {
        latestLocation = candidate;
        Location computedFor = declinationComputedFor;
        if (computedFor == null || computedFor.distanceTo(candidate) > 10_000f) {
            try {
                GeomagneticField field = new GeomagneticField(
                        (float) candidate.getLatitude(),
                        (float) candidate.getLongitude(),
                        candidate.hasAltitude() ? (float) candidate.getAltitude() : 0f,
                        System.currentTimeMillis());
                declination = field.getDeclination();
                declinationComputedFor = candidate;
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A null location gets the largest age, so it counts as too old. Otherwise the monotonic
     * elapsedRealtime timestamp is used, which wall-clock changes do not affect, with the fix time
     * as a fallback; the result is never negative.
     */
    private static long ageMs(Location location) {
        if (location == null) {
            return Long.MAX_VALUE;
        }
        if (location.getElapsedRealtimeNanos() > 0) {
            return Math.max(0L, (SystemClock.elapsedRealtimeNanos()
                    - location.getElapsedRealtimeNanos()) / 1_000_000L);
        }
        return Math.max(0L, System.currentTimeMillis() - location.getTime());
    }

    /**
     * Local calendar day as year times 1000 plus day of year, so day 45 of year Y gives Y*1000+45
     * and keys differ for every day.
     */
    private static int dayKey() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Estimated boot time in minutes; it shifts when the device reboots, which the step counter
     * logic uses to spot a reset.
     */
    private static long bootEpochMinutes() {
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60_000L;
    }

    // Azimuth of the direction the camera faces, falling back to getOrientation when the device lies flat.
    public static float azimuthFromRotation(float[] rotationMatrix) {
        // x and y are the east and north parts of the device Y axis plus the reversed Z axis (the
        // back camera's direction), so the result stays defined whether the phone is upright or
        // tilted.
        float x = rotationMatrix[1] - rotationMatrix[2];
        float y = rotationMatrix[4] - rotationMatrix[5];
        // Both parts are near zero only when that combined direction points straight up or down,
        // so getOrientation's azimuth is used instead.
        if (Math.abs(x) < 1.0e-4f && Math.abs(y) < 1.0e-4f) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            float degrees = (float) Math.toDegrees(orientation[0]);
            return degrees < 0 ? degrees + 360f : degrees;
        }
        // atan2(east, north) gives degrees clockwise from north, shifted into 0 to 360.
        float degrees = (float) Math.toDegrees(Math.atan2(x, y));
        return degrees < 0 ? degrees + 360f : degrees;
    }
}
