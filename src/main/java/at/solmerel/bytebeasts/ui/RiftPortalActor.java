/*
 * Renders an animated rift portal. An optional dark backdrop grows more opaque with charge, then
 * frames cut from a 64×64 sprite sheet are drawn as layered copies, scaled and pulsed by time and
 * charge. loadFrames chooses a sheet from major or the element name, splits it into frames and
 * disposes the previous texture. It runs in the constructor and has to be called again after
 * element or major changes before a different sheet shows. act advances the time that picks frames
 * and drives the pulsing.
 */
package at.solmerel.bytebeasts.ui;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

/** Animated rift portal actor drawn from a sprite sheet. */
public final class RiftPortalActor extends Actor {
    public final boolean animated;
    /** The sheet texture; kept so it can be disposed. */
    public Texture texture;
    /**
     * Starts empty, so draw returns early after the backdrop when no sheet is loaded or loading
     * failed.
     */
    public TextureRegion[] frames = new TextureRegion[0];
    public final ShapeRenderer shapes = new ShapeRenderer();
    public String element = "CORE";
    public String texturePath = "";
    public float time;
    public float charge;
    public boolean major;

    public RiftPortalActor() {
        animated = true;
        loadFrames();
    }

    @Override public void act(float delta) {
        super.act(delta);
        time += delta;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Without a stage there is no camera to set the shape projection from, so nothing is
        // drawn.
        if (getStage() == null) return;
        Vector2 position = localToStageCoordinates(new Vector2());
        float width = getWidth();
        float height = getHeight();
        float centerX = position.x + width * 0.5f;
        // The centre sits slightly above the vertical midpoint, at 51% of the height.
        float centerY = position.y + height * 0.51f;
        // charge is public and not clamped on assignment, so it is bounded here.
        float boundedCharge = MathUtils.clamp(charge, 0f, 1f);

        if (animated) {
            // suspend sprite batching while the backdrop is drawn
            batch.end();
            shapes.setProjectionMatrix(getStage().getCamera().combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // filled
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            // Backdrop alpha runs from 0.12 at zero charge to 0.72 at full charge, multiplied by
            // parentAlpha.
            shapes.setColor(new Color(0.002f, 0.004f, 0.012f, parentAlpha * (0.12f + boundedCharge * 0.60f)));
            shapes.rect(position.x, position.y, width, height);
            shapes.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            batch.begin();
        }

        if (frames.length == 0) return;
        // The depth pulse swings at 4.4 radians per second, with amplitude 0.018 rising to 0.034
        // at full charge.
        float depth = 1f + MathUtils.sin(time * 4.4f) * (0.018f + boundedCharge * 0.016f);
        // The base scale grows from 0.72 to 1.08 of the height with charge, and major portals get
        // a further 10%. For example, height 200, charge 0.5, not major gives 0.9 × 200 = 180
        // before the pulse.
        float baseScale = 0.72f + boundedCharge * 0.36f;
        float baseSize = height * (major ? baseScale * 1.1f : baseScale) * depth;
        // The actor's scale is applied with a floor of 0.01, so a zero or negative scale still
        // gives a small positive size.
        baseSize *= Math.max(0.01f, getScaleY());
        float maxWidth = width * 0.96f * Math.max(0.01f, getScaleX());
        float portalHeight = baseSize;
        // Width is the height times 1.10 (1.18 for major), capped at 96% of the scaled actor
        // width, then given a faint 1.2% wobble.
        float portalWidth = Math.min(maxWidth, portalHeight * (major ? 1.18f : 1.10f)) * (1f + MathUtils.sin(time * 3.1f + 0.7f) * 0.012f);

        // Only the first five frames, or fewer if the sheet is smaller, are cycled.
        int sequenceLength = Math.min(5, frames.length);
        // Frames advance 9 per second, or 11 for major. For example, time 1.2 s, not major:
        // int(10.8) is 10, and 10 mod 5 gives frame 0.
        int frame = Math.floorMod((int) (time * (major ? 11f : 9f)), sequenceLength);
        TextureRegion region = frames[frame];
        float x = centerX - portalWidth * 0.5f;
        float y = centerY - portalHeight * 0.5f;

        // The batch colour is copied because the draws below change it, and the copy is restored
        // at the end.
        Color original = new Color(batch.getColor());
        batch.setColor(1f, 1f, 1f, AlphanumericFieldFilter.applyScaledProgress(boundedCharge, 0.13f, 0.12f, parentAlpha));
        // Two faint, offset and resized copies drawn before the main frame act as a glow; their
        // alpha comes from charge through applyScaledProgress.
        batch.draw(region, x - portalWidth * 0.045f, y - portalHeight * 0.025f,
                portalWidth * 1.09f, portalHeight * 1.05f);
        batch.setColor(1f, 1f, 1f, AlphanumericFieldFilter.applyScaledProgress(boundedCharge, 0.14f, 0.20f, parentAlpha));
        batch.draw(region, x + portalWidth * 0.025f, y, portalWidth * 0.96f, portalHeight * 1.01f);
        batch.setColor(1f, 1f, 1f, parentAlpha);
        batch.draw(region, x, y, portalWidth, portalHeight);
        // Above charge 0.82 an extra overlay fades in, its alpha rising from 0.08 to 0.23 at full
        // charge; for example, 0.91 gives 0.155.
        if (boundedCharge > 0.82f) {
            batch.setColor(1f, 1f, 1f, parentAlpha * (0.08f + ((boundedCharge - 0.82f) / 0.18f) * 0.15f));
            batch.draw(region, x - portalWidth * 0.025f, y - portalHeight * 0.015f,
                    portalWidth * 1.05f, portalHeight * 1.03f);
        }
        batch.setColor(original);
    }

    public void loadFrames() {
        // A null element falls back to CORE, which matches none of the element names below and so
        // selects the unknown sheet.
        String elementKey = element == null ? "CORE" : element.toUpperCase();
        // major takes priority over element. Otherwise the first name found, checked in the order
        // EMBER, AQUA, FLORA, STATIC, MYSTIC, decides; for example, AQUA_STATIC picks the aqua
        // sheet.
        String path = major ? "ui/bytebeasts/rifts/portal_major.png" :
                elementKey.contains("EMBER") ? "ui/bytebeasts/rifts/portal_ember.png" :
                        elementKey.contains("AQUA") ? "ui/bytebeasts/rifts/portal_aqua.png" :
                                elementKey.contains("FLORA") ? "ui/bytebeasts/rifts/portal_flora.png" :
                                        elementKey.contains("STATIC") ? "ui/bytebeasts/rifts/portal_static.png" :
                                                elementKey.contains("MYSTIC") ? "ui/bytebeasts/rifts/portal_mystic.png" :
                                                        "ui/bytebeasts/rifts/portal_unknown.png";
        // Skips reloading when the same sheet is already loaded. After a failed load frames is
        // empty, so the same path is tried again.
        if (path.equals(texturePath) && frames.length > 0) return;
        // The old texture is disposed before the new one is created, so switching sheets does not
        // hold two textures.
        if (texture != null) { texture.dispose(); texture = null; }
        texturePath = path;
        try {
            texture = new Texture(Gdx.files.internal(path));
            // Nearest filtering keeps pixel-art edges sharp when the portal is scaled.
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            // The sheet is cut into 64×64 tiles; any leftover pixels at the right or bottom edge
            // are dropped.
            TextureRegion[][] rows = TextureRegion.split(texture, 64, 64);
            int frameCount = 0;
            // Tiles are flattened row by row, so frames 0 to 4 are the first five tiles reading
            // left to right, then top to bottom.
            for (TextureRegion[] row : rows) frameCount += row.length;
            frames = new TextureRegion[frameCount];
            int writeIndex = 0;
            for (TextureRegion[] row : rows) {
                for (TextureRegion frame : row) {
                    frames[writeIndex] = frame;
                    ++writeIndex;
                }
            }
        } catch (Exception exception) {
            // The failure is logged and frames is emptied, so draw shows only the backdrop.
            Gdx.app.error("RiftPortalActor", "Could not load portal animation: " + path, exception);
            frames = new TextureRegion[0];
        }
    }
}
