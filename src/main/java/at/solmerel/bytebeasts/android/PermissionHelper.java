package at.solmerel.bytebeasts.android;

import android.Manifest;
import android.app.Activity;

/**
 * requestPermissions and checkSelfPermission need API 23. Callers check the version before using
 * them.
 */
public final class PermissionHelper {
    public static boolean shouldShowLocationRationale(Activity activity) {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean shouldShowCameraRationale(Activity activity) {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(RiftScanActivity activity, String[] permissions) {
        // 4602 must match RiftScanActivity.CAMERA_PERMISSION_REQUEST. Otherwise its result handler
        // returns early and the camera never opens.
        activity.requestPermissions(permissions, 4602);
    }

    public static void requestStepPermission(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 44);
    }

    public static void requestLocationPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 43);
    }

    public static void requestPlatformCameraPermission(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 45);
    }

    public static int checkCameraPermission(RiftScanActivity activity) {
        return activity.checkSelfPermission(Manifest.permission.CAMERA);
    }
}
