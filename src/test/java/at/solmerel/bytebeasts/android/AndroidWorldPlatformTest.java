/*
 * Tests AndroidWorldPlatform against a bare Robolectric Activity whose location manager, sensor
 * manager, permissions and SharedPreferences are shadows the test controls. A test builds a
 * platform on that activity, usually calls start() to register its listeners, feeds fixes with
 * simulateLocation or readings with send, and advances the main looper with idle so queued
 * callbacks and time-based expiry take effect. Step state is kept in the platform's
 * SharedPreferences, so tests seed it before construction to stand for an earlier run, and a
 * second platform on the same activity reads what the first saved.
 */
package at.solmerel.bytebeasts.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import at.solmerel.bytebeasts.world.WorldLocation;
import text.Strings;

/** AndroidWorldPlatform's jobs for the game: location, steps, heading, permissions, vibration, settings, back. */
@RunWith(RobolectricTestRunner.class)
public class AndroidWorldPlatformTest {
    private Activity activity;
    private ShadowLocationManager locations;
    private ShadowSensorManager sensors;
    private SharedPreferences prefs;

    @Before
    public void openActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        // Location services and both providers are on by default; tests turn them off where
        // needed.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        sensors = shadowOf(activity.getSystemService(SensorManager.class));
        // The same preferences file the platform uses, so tests can seed or read its keys.
        prefs = activity.getSharedPreferences(AndroidWorldPlatform.PREFS, 0);
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private static void idle(long millis) {
        // Advances the shadowed main looper's clock and runs what became due, which is how fixes
        // arrive and how fixes and sensors age.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Location gpsFix(float accuracy, float bearing, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.0707);
        fix.setLongitude(15.4395);
        fix.setAccuracy(accuracy);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        // Both the wall time and the elapsed-realtime stamp are now, so the fix is fresh however
        // its age is measured.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Delivers the reading to every listener registered on the sensor manager.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    // --- Location ---

    @Test
    public void aGpsFixGivesTheLocationItsPrecisionAndSource() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.start();
        // One update request is registered for each provider.
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // Before any fix the source label says the location is being found.
        assertEquals(Strings.get("world.source.finding"), platform.getSourceLabel());

        locations.simulateLocation(gpsFix(8f, 0f, 0f));
        // The fix is delivered through the looper, so it is idled before reading.
        idle(10);
        WorldLocation here = platform.getLocation();
        assertEquals(47.0707, here.latitude, 1e-9);
        assertEquals(15.4395, here.longitude, 1e-9);
        assertTrue(platform.hasPreciseLocation());
        // The label carries the fix's accuracy, 8.
        assertEquals(Strings.format("world.source.gps", 8), platform.getSourceLabel());

        // A fix older than three minutes is no longer precise.
        idle(4 * 60_000L);
        assertFalse(platform.hasPreciseLocation());
        assertEquals(Strings.format("world.source.stale", 8), platform.getSourceLabel());
    }

    @Test
    public void withoutPermissionOrServicesTheSourceSaysWhy() {
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.start();
        assertEquals(Strings.get("world.source.noPermission"), platform.getSourceLabel());
        // With no fix the location reports an accuracy of 9999.
        assertEquals(9999f, platform.getLocation().accuracy, 0f);

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but services off, the label gives the second reason instead of
        // the first.
        locations.setLocationEnabled(false);
        assertTrue(platform.isLocationServiceDisabled());
        assertEquals(Strings.get("world.source.servicesOff"), platform.getSourceLabel());
    }

    // --- Steps ---

    @Test
    public void stepsComeFromTheCounterElseTheDetectorElseTheAccelerometer() {
        // Only a detector and an accelerometer exist at first, and no permission is granted.
        addSensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.start();
        // Counter and detector need the activity permission.
        assertTrue(sensors.hasListener(platform, accelerometer));
        assertEquals(Strings.get("world.steps.accelNoPermission"), platform.getStepSourceLabel());

        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        // The step permission's result code, 44, makes the platform switch to the detector.
        platform.onPermissionsResult(44);
        assertEquals(Strings.get("world.steps.detector"), platform.getStepSourceLabel());

        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        // A stop and start are needed for the platform to choose again among sensors, now
        // including the counter.
        platform.stop();
        platform.start();
        assertTrue(sensors.hasListener(platform, counter));
        assertEquals(Strings.get("world.steps.counter"), platform.getStepSourceLabel());
    }

    @Test
    public void theAccelerometerCountsOneStepPerPeakAtMostEvery280Ms() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.start();
        // Peaks land at 400, 500 and 800 ms; the one at 500 follows a counted peak by only 100 ms.
        long[] gaps = {400, 100, 300};
        for (long gap : gaps) {
            idle(gap);
            send(accelerometer, 0f, 0f, 12f);
            // Each step is a reading of 12 followed by 9.8, which makes one peak.
            send(accelerometer, 0f, 0f, 9.8f);
        }
        // The peak 100 ms after a step is not counted.
        assertEquals(2, platform.getStepsToday());
    }

    @Test
    public void todaysCounterStepsSurviveARestartAndACounterReboot() {
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.start();
        // The first reading of 1000 is only a baseline; 1042 adds 42.
        send(counter, 1000f);
        send(counter, 1042f);
        assertEquals(42, platform.getStepsToday());
        platform.stop();

        // The app restarts; the device then reboots and its counter starts again from 0.
        AndroidWorldPlatform restarted = new AndroidWorldPlatform(activity);
        // The new instance reads today's 42 from the preferences before it starts.
        assertEquals(42, restarted.getStepsToday());
        restarted.start();
        // 30 is below the last saved reading of 1042, so it is taken as a counter reset and
        // counted whole: 42 + 30 = 72.
        send(counter, 30f);
        assertEquals(72, restarted.getStepsToday());
        send(counter, 35f);
        // 35 follows 30 on the same count, so it adds 5: 72 + 5 = 77.
        assertEquals(77, restarted.getStepsToday());
    }

    @Test
    public void aCounterReadingFromAnotherBootCountsWholeAndOneEventAddsAtMost60000() {
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        // The boot time in whole minutes of wall-clock time, computed the way the saved
        // counter_boot value is compared.
        long bootMinutes = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60_000L;
        // Saved during an earlier boot, ten minutes before this one.
        prefs.edit().putInt("last_counter", 100).putLong("counter_boot", bootMinutes - 10).apply();
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.start();
        // The saved reading of 100 belongs to an earlier boot, so 500 counts whole rather than as
        // 500 - 100.
        send(counter, 500f);
        assertEquals(500, platform.getStepsToday());

        // The jump of 200,000 is capped at 60,000, giving 500 + 60,000 = 60,500.
        send(counter, 200_500f);
        assertEquals(60_500, platform.getStepsToday());
    }

    @Test
    public void aCountFromAnEarlierDayStartsTodayAtZero() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // The day key is year * 1000 + day of year, so yesterday's key never equals today's, even
        // across a new year.
        prefs.edit().putInt("steps_today", 900)
                .putInt("step_day", yesterday.get(Calendar.YEAR) * 1000 + yesterday.get(Calendar.DAY_OF_YEAR)).apply();
        assertEquals(0, new AndroidWorldPlatform(activity).getStepsToday());
    }

    // --- Heading ---

    @Test
    public void theRotationVectorGivesTheCompassHeading() {
        Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.start();
        // No rotation event yet, so no compass.
        assertFalse(platform.hasCompass());
        // Turned 90 degrees anticlockwise about the vertical axis: facing west.
        float half = (float) Math.sin(Math.toRadians(45));
        // Values are the quaternion x, y, z and w: sin 45° and cos 45° about z make a 90° turn,
        // read as heading 270.
        send(rotation, 0f, 0f, half, half);
        assertTrue(platform.hasCompass());
        assertEquals(270f, platform.getHeadingDegrees(), 0.5f);

        // Three seconds without events: no compass any more.
        idle(3_500);
        // After 3.5 s the last event is older than the three-second limit.
        assertFalse(platform.hasCompass());
    }

    @Test
    public void withoutACompassTheGpsBearingGivesTheCourse() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.start();
        // Bearing 135° at 1.4 m/s, fast enough to give a course.
        locations.simulateLocation(gpsFix(5f, 135f, 1.4f));
        idle(10);
        assertTrue(platform.hasCourseHeading());
        assertEquals(135f, platform.getHeadingDegrees(), 0f);

        // Slower than 0.6 m/s gives no course (the next GPS update comes 2.5 s later).
        idle(2_500);
        // At 0.3 m/s, below 0.6, the course is dropped and the heading falls back to 0.
        locations.simulateLocation(gpsFix(5f, 135f, 0.3f));
        idle(10);
        assertFalse(platform.hasCourseHeading());
        assertEquals(0f, platform.getHeadingDegrees(), 0f);
    }

    // --- Permissions, settings, vibration, back ---

    @Test
    public void permissionRequestsUseTheirCodes() {
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.requestLocationPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each request type has its own code: location 43, steps 44, camera 45.
        assertEquals(43, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        platform.requestStepPermission();
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(44, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, request.requestedPermissions);
        platform.requestCameraPermission();
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(45, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
    }

    @Test
    public void aPermanentlyDeniedLocationOpensTheAppSettings() {
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        // Denied once, with a rationale: the next request asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With a rationale showing, the request goes to the system dialog and the permission
        // counts as not permanently denied.
        platform.requestLocationPermission();
        assertFalse(platform.isLocationPermissionPermanentlyDenied());
        shadowOf(activity).getLastRequestedPermission();

        // "Don't ask again": no rationale any more.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertTrue(platform.isLocationPermissionPermanentlyDenied());
        // Once permanently denied, a request opens this app's details settings page instead of
        // asking.
        platform.requestLocationPermission();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings page is aimed at this package through a package: URI.
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void settingsVibrationAndBackReachAndroid() {
        AndroidWorldPlatform platform = new AndroidWorldPlatform(activity);
        platform.openLocationSettings();
        // Each settings call starts one activity with the matching settings action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        platform.openAppSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Pulses are kept between 12 and 180 ms.
        platform.pulse(400, 0.5f);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // A 400 ms pulse is cut to the 180 ms maximum.
        assertEquals(180, shadowOf(vibrator).getMilliseconds());

        platform.moveAppToBack();
        // Moving the app to the back moves the activity's task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
