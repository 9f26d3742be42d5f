package at.solmerel.bytebeasts.android;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only shadow: Robolectric has no EGL natives, so libGDX's GL ES 2.0 check would throw.
 * The manifest requires GL ES 2.0, so the check passes here. No GL thread ever renders.
 */
@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
