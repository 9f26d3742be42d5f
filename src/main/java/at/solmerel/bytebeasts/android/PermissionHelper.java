/*
 * Static wrappers around the activity permission calls for camera, step and location access. Each
 * request method tags its request with a code owned by the class that handles the result,
 * RiftScanActivity or AndroidWorldPlatform, so that handler can tell its own results apart from
 * others.
 */
package at.solmerel.bytebeasts.android;

import android.Manifest;
import android.app.Activity;

public final class PermissionHelper {
    /**
     * True when fine location was asked for before and denied without the user opting out of
     * further prompts.
     */
    public static boolean shouldShowLocationRationale(Activity activity) {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean shouldShowCameraRationale(Activity activity) {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(RiftScanActivity activity, String[] permissions) {
        // RiftScanActivity's result handler only acts on this request code; with any other code it
        // returns early and the camera never opens.
        activity.requestPermissions(permissions, RiftScanActivity.CAMERA_PERMISSION_REQUEST);
    }

    public static void requestStepPermission(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, AndroidWorldPlatform.REQUEST_STEPS);
    }

    public static void requestLocationPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, AndroidWorldPlatform.REQUEST_LOCATION);
    }

    public static void requestPlatformCameraPermission(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, AndroidWorldPlatform.REQUEST_CAMERA);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the camera.
     */
    public static int checkCameraPermission(RiftScanActivity activity) {
        return activity.checkSelfPermission(Manifest.permission.CAMERA);
    }
}
