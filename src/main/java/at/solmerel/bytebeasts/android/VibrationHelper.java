/*
 * Builds a one-shot vibration effect of the given length in milliseconds at the device's default
 * amplitude.
 */
package at.solmerel.bytebeasts.android;

import android.os.VibrationEffect;

public final class VibrationHelper {
    public static VibrationEffect createOneShotEffect(long milliseconds) {
        return VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
