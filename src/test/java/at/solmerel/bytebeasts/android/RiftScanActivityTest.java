/*
 * Drives the camera rift scan end to end under Robolectric. Each test launches AndroidLauncher,
 * asks its AndroidWorldPlatform to start a scan, and captures the intent started for result. It
 * then builds RiftScanActivity from that intent and feeds the scan's result code back to the
 * launcher, so the callback passed to startRiftCameraScan runs. The calls list records which
 * callback fired, so ok, unavailable or none can be asserted. startScan must come before openScan,
 * because openScan builds the activity from the intent startScan stores, and returnToGame needs
 * the scan to be finishing.
 */
package at.solmerel.bytebeasts.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.badlogic.gdx.Gdx;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import app.context.BeastsGame;

/** The camera rift scan: the game starts it through the platform, RiftScanActivity runs it, the launcher gets its result. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.badlogic.gdx.backends.android",
        shadows = ShadowAndroidGraphics.class)
public class RiftScanActivityTest {
    /**
     * Filled only by the success and unavailable callbacks handed to startRiftCameraScan; each
     * test gets a new instance, so it starts empty.
     */
    private final List<String> calls = new ArrayList<>();
    private AndroidLauncher launcher;
    private AndroidWorldPlatform platform;
    /**
     * Set by startScan and used twice: to build the scan activity and to route the result back to
     * the launcher.
     */
    private Intent scanIntent;

    @Before
    public void launchGame() {
        // Declares a camera feature so the platform agrees to start a scan; each test sets the
        // permission and the camera list itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Gdx.app is read right after this, so the launcher's full setup must already have started
        // the game.
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        platform = (AndroidWorldPlatform) ((BeastsGame) Gdx.app.getApplicationListener()).worldService.platform();
    }

    private void startScan(String stability) {
        // True means the request was accepted; the two lambdas are the ok and unavailable
        // callbacks that returnToGame later triggers.
        assertTrue(platform.startRiftCameraScan("EMBER", "Ash Gate", 77L, stability, true,
                () -> calls.add("ok"), () -> calls.add("unavailable")));
        // The launcher's shadow holds both the request code and the intent of the activity it
        // started.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(RiftScanActivity.REQUEST_CODE, started.requestCode);
        scanIntent = started.intent;
    }

    /**
     * Opens the scan activity. Robolectric's fake surface holder has no Surface and never reports
     * one, so surfaceCreated is fired by hand before onResume (which then finds the camera open).
     */
    private ActivityController<RiftScanActivity> openScan() {
        // The lifecycle stops at visible() without resuming, so the surface can be reported before
        // the activity looks for the camera.
        ActivityController<RiftScanActivity> scan = Robolectric.buildActivity(RiftScanActivity.class, scanIntent)
                .create().start().postCreate(null).visible();
        SurfaceView preview = find(scan.get().getWindow().getDecorView(), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy so that a callback which registers or removes callbacks while
        // handling surfaceCreated cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // In the unavailable and permission tests the camera field stays null, so resume is
        // skipped and those tests read the result code directly.
        if (ReflectionHelpers.getField(scan.get(), "camera") != null) {
            scan.resume();
        }
        return scan;
    }

    /** Hands the scan's result back to the launcher, as Android does when the scan activity finishes. */
    private void returnToGame(RiftScanActivity scan) {
        // Only a finishing scan has a final result code to hand back.
        assertTrue(scan.isFinishing());
        // The result data is null, so the launcher's callbacks can depend only on the result code.
        shadowOf(launcher).receiveResult(scanIntent, shadowOf(scan).getResultCode(), null);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; the last argument, 0, is the meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Depth-first search in child order; returns the first view of the type, or null if none is
     * found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Registers camera info with ShadowCamera under this id; orientation is the sensor angle in
     * degrees.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void scanOpensTheBackCameraRunsEveryPhaseAndReturnsOk() {
        // The front camera is id 0 and the back camera id 1, so an open of id 1 shows the scan
        // picks the back camera rather than the first one listed.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startScan("QUIET");
        assertEquals(RiftScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        assertEquals(77L, scanIntent.getLongExtra("riftSeed", 0));
        assertEquals("QUIET", scanIntent.getStringExtra("riftStability"));
        assertTrue(scanIntent.getBooleanExtra("riftDrifting", false));
        // The scan receives its texts as a serialized map, which must hold 32 entries.
        assertEquals(32, ((Map<?, ?>) scanIntent.getSerializableExtra("riftStrings")).size());
        // A second start while the scan is open launches nothing and keeps the first callbacks.
        assertTrue(platform.startRiftCameraScan("AQUA", "Other", 1L, "QUIET", false,
                () -> calls.add("second"), null));
        // Null here shows that the second start queued no activity.
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());

        ActivityController<RiftScanActivity> controller = openScan();
        RiftScanActivity scan = controller.get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Matches the back camera's 90 degrees set by addCamera above.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        ImageView bezel = find(scan.getWindow().getDecorView(), ImageView.class);
        assertEquals(0.62f, bezel.getAlpha(), 0.001f);

        RiftScanOverlayView overlay = find(scan.getWindow().getDecorView(), RiftScanOverlayView.class);
        // An offscreen bitmap the size of the overlay lets draw() run its frame logic without a
        // real window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        List<Object> phases = new ArrayList<>();
        // Each frame moves the main looper 40 ms ahead and draws once; 400 frames cap the run at
        // 16 seconds of simulated time in case a phase never ends.
        for (int frame = 0; frame < 400 && !scan.isFinishing(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            overlay.draw(canvas);
            Object phase = ReflectionHelpers.getField(overlay, "phase");
            // Phase values are enum constants, so comparing references records each change exactly
            // once.
            if (phases.isEmpty() || phases.get(phases.size() - 1) != phase) {
                phases.add(phase);
                if (phase == RiftScanOverlayView.Phase.STABILIZE) {
                    // The player touches and holds the portal in the middle of the screen.
                    touch(overlay, MotionEvent.ACTION_DOWN, overlay.getWidth() * .5f, overlay.getHeight() * .48f);
                }
            }
        }
        // Every phase must appear once, in declaration order.
        assertEquals(List.of(RiftScanOverlayView.Phase.values()), phases);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // Pausing the scan must release the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        returnToGame(scan);
        assertEquals(List.of("ok"), calls);
        assertFalse(platform.isRiftScanInFlight());
    }

    @Test
    public void closingTheScanReturnsCanceledAndRunsNoCallback() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startScan("VOLATILE");
        RiftScanActivity scan = openScan().get();
        RiftScanOverlayView overlay = find(scan.getWindow().getDecorView(), RiftScanOverlayView.class);
        // Touch positions are given in dp, so pixel coordinates scale with the screen density.
        float dp = scan.getResources().getDisplayMetrics().density;
        // Taps 44 dp from the right edge and 52 dp from the top, the spot the test treats as the
        // close control.
        touch(overlay, MotionEvent.ACTION_DOWN, overlay.getWidth() - 44 * dp, 52 * dp);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        returnToGame(scan);
        assertTrue(calls.isEmpty());
        // Canceling clears the in-flight scan even though no callback runs.
        assertFalse(platform.isRiftScanInFlight());
    }

    @Test
    public void aCameraThatCannotOpenReturnsUnavailable() {
        // The device reports a camera feature, but no camera can be opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // No addCamera call here, so ShadowCamera has no camera to open.
        startScan("UNSTABLE");
        RiftScanActivity scan = openScan().get();

        assertEquals(RiftScanActivity.RESULT_CAMERA_UNAVAILABLE, shadowOf(scan).getResultCode());
        returnToGame(scan);
        assertEquals(List.of("unavailable"), calls);
    }

    @Test
    public void aRefusedCameraPermissionReturnsUnavailable() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        startScan("QUIET");
        RiftScanActivity scan = openScan().get();
        // Without a granted permission, the scan requests it instead of opening the camera.
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(4602, request.requestCode);
        // The scan records in the platform's shared preferences that it has asked for the camera.
        assertTrue(scan.getSharedPreferences(AndroidWorldPlatform.PREFS, 0).getBoolean("asked_camera", false));

        // The permission answer is delivered by hand, because Robolectric does not answer
        // permission requests.
        scan.onRequestPermissionsResult(4602, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(RiftScanActivity.RESULT_CAMERA_UNAVAILABLE, shadowOf(scan).getResultCode());
        returnToGame(scan);
        assertEquals(List.of("unavailable"), calls);
    }
}
