/*
 * Runs a camera scan screen: the back camera's preview fills the window, a semi-transparent bezel
 * image and a RiftScanOverlayView sit on top, and the overlay is fed a smoothed compass heading
 * from the rotation vector sensor. Callers build the launch intent with createIntent and
 * optionally putStrings, and onCreate reads those extras back. The camera opens once the preview
 * surface exists and permission is held, and is released on pause or when the surface goes away.
 * Every exit goes through finishWith, giving RESULT_OK on scan completion, RESULT_CANCELED on
 * cancel or back, and RESULT_CAMERA_UNAVAILABLE when permission is refused or the camera fails.
 */
package at.solmerel.bytebeasts.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class RiftScanActivity extends Activity implements SensorEventListener {
    public static final int REQUEST_CODE = 4601;
    /**
     * RESULT_FIRST_USER is 1, so this is 2, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_CAMERA_UNAVAILABLE = RESULT_FIRST_USER + 1;

    /**
     * Extra keys written by createIntent and putStrings and read back in onCreate.
     */
    private static final String EXTRA_TYPE = "riftType";
    private static final String EXTRA_NAME = "riftName";
    private static final String EXTRA_SEED = "riftSeed";
    private static final String EXTRA_STABILITY = "riftStability";
    private static final String EXTRA_DRIFTING = "riftDrifting";
    private static final String EXTRA_STRINGS = "riftStrings";
    private static final String EXTRA_TYPE_LABEL = "riftTypeLabel";
    private static final String EXTRA_STABILITY_LABEL = "riftStabilityLabel";
    private static final String EXTRA_DRIFT_LABEL = "riftDriftLabel";

    /** Request code of PermissionHelper.requestCameraPermission; other results are ignored below. */
    static final int CAMERA_PERMISSION_REQUEST = 4602;
    /**
     * Serves both as the watchdog's delay after resume and as the gap without readings that counts
     * as silence.
     */
    private static final long SENSOR_SILENCE_MS = 5000L;

    private SurfaceView cameraPreview;
    private RiftScanOverlayView overlay;
    private ImageView bezel;
    private Camera camera;
    /**
     * Set when a camera request is sent and cleared when its result arrives, so repeated
     * openCamera calls from surfaceCreated and onResume don't stack requests.
     */
    private boolean cameraPermissionRequested;
    /**
     * Set once by finishWith; after that openCamera does nothing and the watchdog leaves the
     * overlay alone.
     */
    private boolean finishing;
    private SensorManager sensorManager;
    private Sensor rotationSensor;

    /**
     * Bound to the main looper so the watchdog runs on the UI thread, where the overlay is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HeadingFilter headingFilter = new HeadingFilter(0.2f);
    /** Uptime of the last rotation event, 0 if none has arrived yet. */
    private long lastRotationEventAt;

    public static Intent createIntent(Context context, String type, String name, long seed,
                                      String stability, boolean drifting) {
        Intent intent = new Intent(context, RiftScanActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_NAME, name);
        // Read back with a default of 0 when absent; drifting likewise defaults to false.
        intent.putExtra(EXTRA_SEED, seed);
        intent.putExtra(EXTRA_STABILITY, stability);
        intent.putExtra(EXTRA_DRIFTING, drifting);
        return intent;
    }

    public static void putStrings(Intent intent, HashMap<String, String> strings,
                                  String typeLabel, String stabilityLabel, String driftLabel) {
        // A HashMap is Serializable, so it travels as a serializable extra; onCreate keeps it only
        // if it comes back as a Map.
        intent.putExtra(EXTRA_STRINGS, strings);
        intent.putExtra(EXTRA_TYPE_LABEL, typeLabel);
        intent.putExtra(EXTRA_STABILITY_LABEL, stabilityLabel);
        intent.putExtra(EXTRA_DRIFT_LABEL, driftLabel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as the scan screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String type = getIntent().getStringExtra(EXTRA_TYPE);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        long seed = getIntent().getLongExtra(EXTRA_SEED, 0L);
        String stability = getIntent().getStringExtra(EXTRA_STABILITY);
        boolean drifting = getIntent().getBooleanExtra(EXTRA_DRIFTING, false);
        Map<String, String> strings = null;
        Serializable extra = getIntent().getSerializableExtra(EXTRA_STRINGS);
        // Anything other than a Map, a missing extra included, leaves strings null; key and value
        // types are not checked.
        if (extra instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, String> typed = (Map<String, String>) extra;
            strings = typed;
        }

        // Children stack in add order: preview at the bottom, then the bezel, then the overlay on
        // top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        cameraPreview = new SurfaceView(this);
        root.addView(cameraPreview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addScannerBezel(root);

        // Both overlay callbacks go through finishWith, so whichever fires first decides the
        // result.
        overlay = new RiftScanOverlayView(this, type, name, seed, stability, drifting,
                new RiftScanOverlayView.Listener() {
                    @Override
                    public void onCancel() {
                        finishWith(RESULT_CANCELED);
                    }

                    @Override
                    public void onScanComplete() {
                        finishWith(RESULT_OK);
                    }
                });
        overlay.setStrings(strings, getIntent().getStringExtra(EXTRA_TYPE_LABEL),
                getIntent().getStringExtra(EXTRA_STABILITY_LABEL), getIntent().getStringExtra(EXTRA_DRIFT_LABEL));
        // Falls back to the literal Close when there is no string map or it lacks the key.
        String closeLabel = strings == null ? null : strings.get("world.ar.close");
        overlay.setContentDescription(closeLabel == null ? "Close" : closeLabel);
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Margins go to the overlay and bezel only; the preview stays full screen beneath system
        // bars and cutouts.
        applySafeInsets(root);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Null when there is no sensor service or no rotation vector sensor; the overlay then
        // starts marked unavailable and onResume registers nothing.
        rotationSensor = sensorManager == null
                ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        overlay.setSensorAvailable(rotationSensor != null);

        // Camera lifetime follows the preview surface: opened when it is created, released when it
        // is destroyed.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                openCamera(holder);
            }

            // Size changes are ignored; display orientation is computed only when the camera
            // opens.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                releaseCamera();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel through finishWith, so it cannot override a result already set.
        finishWith(RESULT_CANCELED);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
            // Removed first so repeated resumes leave a single pending check; the watchdog runs
            // once, 5000 ms after each resume, and does not repost itself.
            handler.removeCallbacks(sensorWatchdog);
            handler.postDelayed(sensorWatchdog, SENSOR_SILENCE_MS);
        }
        // Reopens when the surface survived the pause, since surfaceCreated won't fire again for
        // it.
        if (camera == null && cameraPreview.getHolder().getSurface().isValid()) {
            openCamera(cameraPreview.getHolder());
        }
    }

    @Override
    public void onPause() {
        // Readings, the pending watchdog and the camera are dropped on pause; releasing the camera
        // lets it be opened again on resume.
        handler.removeCallbacks(sensorWatchdog);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A null token clears every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void openCamera(SurfaceHolder holder) {
        // Nothing to do if the camera is already open or a result has been set.
        if (camera != null || finishing) {
            return;
        }
        // Runtime permission exists from API 23; older versions grant camera access at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PermissionHelper.checkCameraPermission(this) != PackageManager.PERMISSION_GRANTED) {
            // Asks once per pending request; this call returns without a camera, and
            // onRequestPermissionsResult resumes opening on grant.
            if (!cameraPermissionRequested) {
                cameraPermissionRequested = true;
                // Records that camera access has been asked for, written asynchronously by apply.
                getSharedPreferences("bytebeasts_world", Context.MODE_PRIVATE)
                        .edit().putBoolean("asked_camera", true).apply();
                PermissionHelper.requestCameraPermission(this, new String[]{
                        Manifest.permission.CAMERA
                });
            }
            return;
        }
        try {
            int cameraId = backCameraId();
            // Camera.open throws a RuntimeException when the camera is busy or missing; a null
            // return is sent down the same path.
            camera = Camera.open(cameraId);
            if (camera == null) {
                throw new RuntimeException("No camera");
            }
            camera.setDisplayOrientation(displayOrientation(cameraId));

            Camera.Parameters parameters = camera.getParameters();
            // Continuous video focus is set only when listed as supported, since unsupported
            // parameters make setParameters throw.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parameters);
            }

            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            // Any failure releases whatever was opened and ends the screen with
            // RESULT_CAMERA_UNAVAILABLE.
            releaseCamera();
            finishWith(RESULT_CAMERA_UNAVAILABLE);
        }
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        // stopPreview and release each get their own try, so a throwing stopPreview does not skip
        // the release.
        try {
            camera.stopPreview();
        } catch (RuntimeException ignored) {
        }
        try {
            camera.release();
        } catch (RuntimeException ignored) {
        }
        // Cleared so openCamera can open again; a second call here returns at once.
        camera = null;
    }

    private int backCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            // The first back-facing camera wins; when none is found, index 0 is used.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is inverted: sensor 270 at rotation 0 gives
            // (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera example: sensor 90 with the display at rotation 90 gives (90 - 90 + 360) %
        // 360 = 0; at rotation 0 it gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    private void finishWith(int resultCode) {
        // Only the first call sets a result; a back press after onScanComplete leaves RESULT_OK.
        if (finishing) {
            return;
        }
        finishing = true;
        setResult(resultCode);
        finish();
    }

    /**
     * Pulls the overlay and the bezel inward by the system window insets and,
     * where available, the display cutout's safe insets.
     */
    private void applySafeInsets(final FrameLayout root) {
        // From API 28 the window may lay out into the cutout on the short edges; the attributes
        // must be set back to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            DisplayCutoutHelper.enableDisplayCutoutMode(params);
            getWindow().setAttributes(params);
        }
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Per side, the larger of the system window inset and the cutout's safe inset is
                // used: a landscape notch with safe left 88 and window inset 0 gives a left margin
                // of 88.
                int left = insets.getSystemWindowInsetLeft();
                int top = insets.getSystemWindowInsetTop();
                int right = insets.getSystemWindowInsetRight();
                int bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        left = Math.max(left, cutout.getSafeInsetLeft());
                        top = Math.max(top, cutout.getSafeInsetTop());
                        right = Math.max(right, cutout.getSafeInsetRight());
                        bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                    }
                }
                // overlay is assigned before this listener is installed; bezel is null when its
                // asset failed to load.
                inset(overlay, left, top, right, bottom);
                if (bezel != null) {
                    inset(bezel, left, top, right, bottom);
                }
                // Returned unconsumed, so the insets still reach child views.
                return insets;
            }
        });
        root.requestApplyInsets();
    }

    private static void inset(View view, int left, int top, int right, int bottom) {
        if (view == null) {
            return;
        }
        // The cast holds because the overlay and bezel were both added with
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Params are set only when a margin changes, since setLayoutParams requests a new layout
        // on every call.
        if (params.leftMargin != left || params.topMargin != top
                || params.rightMargin != right || params.bottomMargin != bottom) {
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    /**
     * The scanner's own bezel, drawn over the preview. Failure to load or decode
     * the asset leaves the screen without a bezel.
     */
    private void addScannerBezel(FrameLayout root) {
        // try-with-resources closes the asset stream whether or not decoding succeeds.
        try (InputStream input = getAssets().open("ui/bytebeasts/scanner_bezel.png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            // decodeStream returns null for data it cannot decode; no bezel is added then.
            if (bitmap == null) {
                return;
            }
            bezel = new ImageView(this);
            bezel.setImageBitmap(bitmap);
            bezel.setScaleType(ImageView.ScaleType.FIT_XY);
            // Partly transparent so the camera preview shows through the bezel.
            bezel.setAlpha(0.62f);
            bezel.setClickable(false);
            // Decorative only: it takes no clicks and accessibility services skip it.
            bezel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(bezel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored.
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        // Cleared so a later openCamera may ask again.
        cameraPermissionRequested = false;
        // An empty result array, as from an interrupted request, counts as a refusal and ends the
        // screen as unavailable.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SurfaceHolder holder = cameraPreview == null ? null : cameraPreview.getHolder();
            // If the surface is not ready yet, surfaceCreated or onResume opens the camera later.
            if (holder != null && holder.getSurface().isValid()) {
                openCamera(holder);
            }
        } else {
            finishWith(RESULT_CAMERA_UNAVAILABLE);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR || overlay == null) {
            return;
        }
        // Uptime stamp that the watchdog compares against.
        lastRotationEventAt = SystemClock.uptimeMillis();
        // Readings are back after the watchdog marked the sensor unavailable.
        if (!overlay.isSensorAvailable()) {
            overlay.setSensorAvailable(true);
        }
        float[] rotation = new float[9];
        // The rotation vector becomes a 3x3 rotation matrix in nine floats, then an azimuth that
        // headingFilter smooths before the overlay sees it.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        float azimuth = AndroidWorldPlatform.azimuthFromRotation(rotation);
        overlay.onHeading(headingFilter.update(azimuth));
    }

    private final Runnable sensorWatchdog = new Runnable() {
        @Override
        public void run() {
            if (overlay == null || finishing) {
                return;
            }
            // Silent when no reading has ever arrived or the last one is older than 5000 ms; a
            // reading 100 ms before the check keeps the sensor marked available.
            boolean silent = lastRotationEventAt == 0L
                    || SystemClock.uptimeMillis() - lastRotationEventAt > SENSOR_SILENCE_MS;
            if (silent) {
                // Only marks the sensor unavailable; onSensorChanged restores it when readings
                // come back.
                overlay.setSensorAvailable(false);
            }
        }
    };

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Exponential wrap-safe smoothing of a heading stream. Averages on the unit
     * circle so 350 degrees and 10 degrees blend through 0, never backwards.
     */
    public static final class HeadingFilter {
        /**
         * Smoothing factor passed to multiplyDiff for each component.
         */
        private final float alpha;
        /**
         * Running sine and cosine of the heading; the angle is rebuilt from them on each update.
         */
        private float sin;
        private float cos;
        /**
         * False until the first reading, which is taken as-is without blending.
         */
        private boolean initialised;

        public HeadingFilter(float alpha) {
            this.alpha = alpha;
        }

        public float update(float degrees) {
            double radians = Math.toRadians(degrees);
            float nextSin = (float) Math.sin(radians);
            float nextCos = (float) Math.cos(radians);
            if (!initialised) {
                sin = nextSin;
                cos = nextCos;
                initialised = true;
            } else {
                sin = AlphanumericFieldFilter.multiplyDiff(nextSin, sin, alpha, sin);
                cos = AlphanumericFieldFilter.multiplyDiff(nextCos, cos, alpha, cos);
            }
            // atan2 returns -180 to 180; negatives are shifted into 0 to 360, so -10 becomes 350.
            float smoothed = (float) Math.toDegrees(Math.atan2(sin, cos));
            return smoothed < 0f ? smoothed + 360f : smoothed;
        }
    }
}
