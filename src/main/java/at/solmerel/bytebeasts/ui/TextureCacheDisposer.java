/*
 * Runs when the application is disposed: frees each cached texture, empties both caches and resets
 * the hook flag so a later load registers the listener again.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.graphics.Texture;

public final class TextureCacheDisposer
        implements LifecycleListener {
    public TextureCacheDisposer() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void dispose() {
        for (Texture texture : TextureCache.textures.values()) {
            texture.dispose();
        }
        TextureCache.textures.clear();
        TextureCache.regionCache.clear();
        TextureCache.lifecycleHooked = false;
    }
}
