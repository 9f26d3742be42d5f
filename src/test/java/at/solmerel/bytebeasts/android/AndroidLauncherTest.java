/*
 * Runs AndroidLauncher under Robolectric: the activity is built with location permission granted
 * and both location providers on, then brought up with controller.setup(). The tests read back the
 * view the launcher puts in its content frame, the BeastsGame held by Gdx.app and the
 * AndroidWorldPlatform inside its world service. They check that the platform's location updates
 * follow pause and resume, that window insets become root padding, and that a permission result
 * moves steps to the better sensor. Starting the game needs a mocked GL handed to AndroidGraphics
 * before the surface size is set.
 */
package at.solmerel.bytebeasts.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.android.surfaceview.GLSurfaceView20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import javax.microedition.khronos.opengles.GL10;

import app.context.BeastsGame;
import app.screens.EggIncubatorScreen;
import at.solmerel.bytebeasts.model.ResourceLoader;
import support.GdxTestHost;

/** AndroidLauncher: the game on the Android platform, and the activity events it hands to the platform. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.badlogic.gdx.backends.android", shadows = ShadowAndroidGraphics.class)
public class AndroidLauncherTest {
    private ActivityController<AndroidLauncher> controller;
    /**
     * Shadow of the application's LocationManager, used to see which listeners are registered per
     * provider.
     */
    private ShadowLocationManager locations;

    @Before
    public void grantLocation() {
        // Granted before the activity exists, so the platform finds permission on its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller = Robolectric.buildActivity(AndroidLauncher.class);
    }

    private ViewGroup root() {
        // The launcher's root is the first child of the content frame; the GL view sits inside it.
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private AndroidWorldPlatform platform() {
        // The platform is reached through the running game, so it is the instance the launcher
        // wired up.
        return (AndroidWorldPlatform) ((BeastsGame) Gdx.app.getApplicationListener()).worldService.platform();
    }

    private boolean locationUpdatesOn() {
        // Updates count as on only when the platform listens on both providers.
        return locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(platform())
                && locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(platform());
    }

    @Test
    public void launchHostsTheGameAndStartsThePlatformWhileResumed() {
        controller.setup();
        assertTrue(root().getChildAt(0) instanceof GLSurfaceView20);
        // The view's surface gets its size as on a device, with a mocked GL: that starts the game,
        // which loads its content from the apk's assets and shows its first screen (a fresh start:
        // the incubator). onSurfaceCreated is left out: it asks EGL (javax.microedition, which
        // Robolectric neither instruments nor has natives for) for the current context.
        AndroidGraphics graphics = (AndroidGraphics) controller.get().getGraphics();
        // Extensions come back as an empty string so the GL setup has a value to read.
        GL20 gl20 = GdxTestHost.mockGl();
        when(gl20.glGetString(GL20.GL_EXTENSIONS)).thenReturn("");
        graphics.setGL20(gl20);
        // A phone-sized surface; setting its size starts the game.
        graphics.onSurfaceChanged(mock(GL10.class), 1080, 2340);
        assertFalse(ResourceLoader.beasts.isEmpty());
        assertTrue(((BeastsGame) Gdx.app.getApplicationListener()).getScreen() instanceof EggIncubatorScreen);

        assertEquals(Color.rgb(11, 16, 20), ((ColorDrawable) root().getBackground()).getColor());
        // No action bar, so the game fills the window.
        assertNull(controller.get().getActionBar());
        // setup() resumed the activity, so the platform is already listening.
        assertTrue(locationUpdatesOn());

        // Pausing removes the listeners, and resuming adds them back.
        controller.pause();
        assertFalse(locationUpdatesOn());
        controller.resume();
        assertTrue(locationUpdatesOn());
    }

    @Test
    public void theRootIsPaddedClearOfSystemBarsAndCutout() {
        controller.setup();
        // System bars give 40 on top and 24 below; the cutout gives 64 on top and 12 on the right.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 24))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 64, 12, 0))
                .build();
        root().dispatchApplyWindowInsets(insets);
        assertEquals(0, root().getPaddingLeft());
        // Each side takes the larger inset: top is max(40, 64) = 64, right 12, bottom 24, left 0.
        assertEquals(64, root().getPaddingTop());
        assertEquals(12, root().getPaddingRight());
        assertEquals(24, root().getPaddingBottom());
    }

    @Test
    public void aPermissionResultRestartsThePlatformWithTheBetterStepSensor() {
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(counter);
        sensors.addSensor(accelerometer);
        controller.setup();
        // Without activity-recognition permission the platform falls back to the accelerometer
        // even though a step counter exists.
        assertTrue(sensors.hasListener(platform(), accelerometer));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // Request code 44 is the step-permission code, and 0 is a granted result.
        controller.get().onRequestPermissionsResult(44, new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                new int[]{0});
        // After the result the platform listens to the counter and no longer to the accelerometer.
        assertTrue(sensors.hasListener(platform(), counter));
        assertFalse(sensors.hasListener(platform(), accelerometer));
    }
}
