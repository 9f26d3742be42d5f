/*
 * Loads textures from internal files and slices horizontal sheets into equal frames, keeping both
 * in static maps shared by all callers. Textures are keyed by path and frame arrays by path plus
 * frame size, so one texture can serve several slicings. The first successful load registers a
 * disposer with the application to release everything on shutdown.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.Texture;

import java.util.HashMap;

public final class TextureCache {
    public static final HashMap<String, Texture> textures;

    public static final HashMap<String, TextureRegion[]> regionCache;

    public static final TextureRegion[] emptyFrames;

    /**
     * Stays false until a listener is registered, and the disposer resets it so the next load
     * registers again.
     */
    public static boolean lifecycleHooked;

    /**
     * Slices a horizontal sprite sheet into frames of the given size,
     * caching the result per path and frame size.
     */
    public static TextureRegion[] sliceFrames(int frameWidth, int frameHeight, String path) {
        TextureRegion[] frames = emptyFrames;
        // Example key for a 64x48 slice of impact.png: ui/bytebeasts/vfx/impact.png#64x48.
        String key = path + "#" + frameWidth + "x" + frameHeight;
        TextureRegion[] cached = regionCache.get(key);
        // Failed loads are cached too, as the shared empty array, so a missing file is not looked
        // up again.
        if (cached != null) {
            return cached;
        }
        try {
            Texture texture = textures.get(path);
            if (texture == null && Gdx.files.internal(path).exists()) {
                texture = new Texture(Gdx.files.internal(path));
                // Nearest filtering scales texels without blending neighbours.
                texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                textures.put(path, texture);
                if (!lifecycleHooked) {
                    Application app = Gdx.app;
                    // Without an application there is nothing to register on, so the flag stays
                    // false and a later load tries again.
                    if (app != null) {
                        lifecycleHooked = true;
                        app.addLifecycleListener(new TextureCacheDisposer());
                    }
                }
            }
            if (texture != null) {
                // A 256-pixel-wide sheet with 64-pixel frames yields 4 frames; a sheet narrower
                // than one frame still yields 1.
                int count = Math.max(1, texture.getWidth() / frameWidth);
                TextureRegion[] sliced = new TextureRegion[count];
                for (int i = 0; i < count; ++i) {
                    // Only the top row is read, and the height is capped at the texture's own
                    // height.
                    sliced[i] = new TextureRegion(texture, i * frameWidth, 0, frameWidth, Math.min(frameHeight, texture.getHeight()));
                }
                frames = sliced;
            }
        } catch (Exception exception) {
            // Any load error falls back to the empty frame array.
        }
        regionCache.put(key, frames);
        return frames;
    }

    static {
        regionCache = new HashMap<>();
        textures = new HashMap<>();
        emptyFrames = new TextureRegion[0];
    }
}
