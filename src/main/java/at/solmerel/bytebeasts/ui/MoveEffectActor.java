/*
 * Derives a move effect's whole look once, from the upper-cased move name and a strong flag: a
 * tint colour, an optional sprite sheet, and an optional impact or whirlwind sheet. Each frame,
 * draw uses the first layer it has: sprite frames, then tinted swirl frames, then shapes built
 * from a single white pixel region, chosen by keyword category. The elapsed time that act
 * accumulates drives every animation: frame stepping, the shared pulse and each oscillation. The
 * batch colour is saved first and restored before every exit, so drawing leaves the batch tint as
 * it found it.
 */
package at.solmerel.bytebeasts.ui;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

public final class MoveEffectActor
        extends Actor {
    /** Holds the batch colour so it can be restored after drawing. */
    public static final Color tempColor = new Color();

    /**
     * Never null after construction: a null name becomes CORE_STRIKE, and every keyword test below
     * works on this upper-cased form.
     */
    public final String moveName;

    public final boolean strong;

    /**
     * Impact or whirlwind frames, tinted with typeColor when drawn; stays null unless the move is
     * strong or whirl-type and the sheet loads.
     */
    public TextureRegion[] swirlFrames;

    public final Color typeColor;

    /**
     * Sprite sheet frames; stays null unless a sheet was chosen and sliced to at least one frame,
     * and when set it takes priority over every other layer.
     */
    public TextureRegion[] frames;

    public final TextureRegion whitePixel = UiStyles.getOrCreateSkin().getRegion("white");

    /**
     * Holds the loaded sheet's path, or stays empty, and draw reads its file-name ending to pick
     * frame rate and size.
     */
    public String spritePath = "";

    /**
     * Seconds accumulated by act; a value of 0 shows the first frame of every animation.
     */
    public float elapsed;

    public MoveEffectActor(String moveName, boolean strong) {
        TextureRegion[] loadedSwirl;
        this.moveName = moveName == null ? "CORE_STRIKE" : moveName.toUpperCase();
        this.strong = strong;
        String normalized = this.moveName == null ? "" : this.moveName.toUpperCase();
        // Keyword groups are tested in order by substring, and the first group that matches picks
        // the colour, so BYTE_STATIC takes the ARC/STATIC colour before the BYTE group is reached;
        // a name matching no group gets the final default colour.
        Color derivedColor = !normalized.contains("CORRUPT") && !normalized.contains("MALWARE") && !normalized.contains("CRASH") && !normalized.contains("INFECTION") ? (!normalized.contains("ARC") && !normalized.contains("STATIC") && !normalized.contains("OVERCLOCK") && !normalized.contains("SIGNAL") ? (!normalized.contains("DATA") && !normalized.contains("CACHE") && !normalized.contains("PACKET") && !normalized.contains("CHECKSUM") ? (!normalized.contains("BYTE") && !normalized.contains("COMPILE") && !normalized.contains("BUFFER") && !normalized.contains("HARDCODE") ? (!normalized.contains("BIT") && !normalized.contains("BINARY") && !normalized.contains("PARITY") && !normalized.contains("ZERO") ? (!normalized.contains("VARIABLE") && !normalized.contains("WILDCARD") && !normalized.contains("PHASE") && !normalized.contains("FLUX") ? Color.valueOf("A7FFCB") : Color.valueOf("D35CFF")) : Color.valueOf("FFE067")) : Color.valueOf("58E883")) : Color.valueOf("38CFEA")) : Color.valueOf("32D8FF")) : Color.valueOf("FF4F72");
        this.typeColor = derivedColor;
        // Sheet choice follows a priority: dark moves, then the listed fire keywords, then strong
        // electric moves (lightning), then spark for electric, beam, phase or any strong move; all
        // others get no sheet.
        String path = this.isDarkMove() ? "ui/bytebeasts/vfx/magic/dark_bolt.png" : (this.moveName.contains("MALWARE") || this.moveName.contains("CRASH") || this.moveName.contains("OVERCLOCK") || this.moveName.contains("HARDCODE") || this.moveName.contains("BASH") ? "ui/bytebeasts/vfx/magic/fire_bomb.png" : (this.strong && this.isElectricMove() ? "ui/bytebeasts/vfx/magic/lightning.png" : (this.isElectricMove() || this.isBeamMove() || this.isPhaseMove() || this.strong ? "ui/bytebeasts/vfx/magic/spark.png" : "")));
        if (!path.isEmpty()) {
            // Frame cells follow the chosen sheet: spark 32x32, fire_bomb 64x64, dark_bolt 88x88,
            // and otherwise (only lightning reaches here) 64 wide by 128 high.
            int spriteSize = path.endsWith("spark.png") ? 32 : (path.endsWith("fire_bomb.png") ? 64 : (path.endsWith("dark_bolt.png") ? 88 : 64));
            int spriteHeight = path.endsWith("spark.png") ? 32 : (path.endsWith("fire_bomb.png") ? 64 : (path.endsWith("dark_bolt.png") ? 88 : 128));
            TextureRegion[] loaded = TextureCache.sliceFrames(spriteSize, spriteHeight, path);
            // An empty result means the sheet could not be loaded, so frames stays null and draw
            // falls through to the other layers.
            if (loaded.length != 0) {
                this.frames = loaded;
                this.spritePath = path;
            }
        }
        // Strong moves take the impact sheet even when they are also whirl-type; both sheets are
        // sliced into 64x48 cells.
        String impactPath = this.strong ? "ui/bytebeasts/vfx/impact.png" : (this.isWhirlMove() ? "ui/bytebeasts/vfx/whirlwind.png" : "");
        if (!impactPath.isEmpty() && (loadedSwirl = TextureCache.sliceFrames(64, 48, impactPath)).length > 0) {
            this.swirlFrames = loadedSwirl;
        }
        // The 46x30 box is the reference frame for all the hand-placed shape offsets in draw, and
        // the origin is centred on it.
        this.setSize(46.0f, 30.0f);
        this.setOrigin(this.getWidth() * 0.5f, this.getHeight() * 0.5f);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        this.elapsed += delta;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // tempColor is one static instance shared by all these actors, so it holds this draw
        // call's saved colour only until the method returns.
        tempColor.set(batch.getColor());
        float alpha = parentAlpha * this.getColor().a;
        // The pulse swings between 0.64 and 1.0 at 20 radians per second and scales the alpha of
        // every layer.
        float pulse = 0.82f + (float) Math.sin(this.elapsed * 20.0f) * 0.18f;
        if (this.frames != null && this.frames.length > 0) {
            float spriteAlpha = alpha * pulse;
            int fps = this.spritePath.endsWith("lightning.png") ? 24 : (this.spritePath.endsWith("fire_bomb.png") ? 22 : 20);
            // Strong effects play once and hold the last frame, while weak ones loop: at 20 fps
            // and 0.5 s the raw index is 10, so a 6-frame weak sheet shows frame 4 and a strong
            // one shows frame 5.
            int frameIndex = this.strong ? Math.min(this.frames.length - 1, Math.max(0, (int) (this.elapsed * (float) fps))) : ((int) (this.elapsed * (float) fps) % this.frames.length);
            // Lightning always plays once, whatever the strong flag.
            if (this.spritePath.endsWith("lightning.png")) {
                frameIndex = Math.min(this.frames.length - 1, Math.max(0, (int) (this.elapsed * (float) fps)));
            }
            TextureRegion frame = this.frames[frameIndex];
            // The width-to-height ratio keeps the frame's proportions at the chosen display
            // height, and Math.max(1, ...) prevents division by zero for a zero-height region.
            float frameRatio = (float) frame.getRegionWidth() / (float) Math.max(1, frame.getRegionHeight());
            float frameHeight = this.spritePath.endsWith("lightning.png") ? (this.strong ? 112.0f : 92.0f) : (this.spritePath.endsWith("dark_bolt.png") ? (this.strong ? 92.0f : 62.0f) : (this.spritePath.endsWith("fire_bomb.png") ? (this.strong ? 88.0f : 58.0f) : (this.strong ? 76.0f : 44.0f)));
            float frameWidth = frameHeight * frameRatio;
            // Weak spark frames are drawn 15% larger.
            if (!this.strong && this.spritePath.endsWith("spark.png")) {
                frameWidth *= 1.15f;
                frameHeight *= 1.15f;
            }
            batch.setColor(1.0f, 1.0f, 1.0f, Math.min(1.0f, spriteAlpha));
            // The frame is centred on the actor's box whatever its drawn size, so larger sprites
            // overflow the box evenly on every side.
            float drawX = this.getX() + this.getWidth() * 0.5f - frameWidth * 0.5f;
            float drawY = this.getY() + this.getHeight() * 0.5f - frameHeight * 0.5f;
            batch.draw(frame, drawX, drawY, frameWidth, frameHeight);
            batch.setColor(tempColor);
            // A sprite replaces the swirl and the procedural shapes completely.
            return;
        }
        if (this.swirlFrames != null && this.swirlFrames.length > 0) {
            float swirlAlpha = alpha * pulse;
            // Like the sprite, a strong swirl plays once at 24 fps and holds its last frame, while
            // a weak one loops at 18 fps.
            int swirlFrameIndex = this.strong ? Math.min(this.swirlFrames.length - 1, (int) (this.elapsed * 24.0f)) : ((int) (this.elapsed * 18.0f) % this.swirlFrames.length);
            TextureRegion frame = this.swirlFrames[Math.max(0, swirlFrameIndex)];
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, Math.min(1.0f, swirlAlpha));
            // The swirl is scaled to 1.65 or 1.45 times the box and stays centred, because half
            // the extra size is subtracted from x and y.
            float drawWidth = this.getWidth() * (this.strong ? 1.65f : 1.45f);
            float drawHeight = this.getHeight() * (this.strong ? 1.65f : 1.45f);
            float drawX = this.getX() + (this.getWidth() - drawWidth) * 0.5f;
            float drawY = this.getY() + (this.getHeight() - drawHeight) * 0.5f;
            batch.draw(frame, drawX, drawY, drawWidth, drawHeight);
            // swirlFrames is only filled for strong or whirl moves, so drawing a swirl ends the
            // method here.
            if (this.strong || this.isWhirlMove()) {
                batch.setColor(tempColor);
                return;
            }
        }
        // Procedural categories are checked in a fixed order, and a name in several of them gets
        // only the first: WILDCARD is both dark and phase, so it draws as dark.
        if (this.isElectricMove()) {
            float electricAlpha = alpha * pulse;
            // The jitter swings the two crossed strokes' angles by up to 4 degrees in opposite
            // directions.
            float jitter = (float) Math.sin(this.elapsed * 38.0f) * 4.0f;
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, 0.28f * electricAlpha);
            batch.draw(this.whitePixel, this.getX() - 14.0f, this.getY() + 5.0f, 58.0f, 20.0f);
            batch.setColor(1.0f, 1.0f, 1.0f, electricAlpha);
            this.drawRotatedQuad(batch, this.getX() - 4.0f, this.getY() + 12.0f, 22.0f, 3.0f, 24.0f + jitter);
            this.drawRotatedQuad(batch, this.getX() + 10.0f, this.getY() + 13.0f, 22.0f, 3.0f, -30.0f - jitter);
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, electricAlpha);
            this.drawRotatedQuad(batch, this.getX() + 25.0f, this.getY() + 10.0f, 18.0f, 5.0f, 20.0f);
        } else if (this.isDarkMove()) {
            float darkAlpha = alpha * pulse;
            // Seven particles each drift and rise on their own sine and cosine phases, and i % 3
            // cycles their size through 5, 8 and 11 pixels and their row height through 0, 8 and
            // 16.
            for (int i = 0; i < 7; ++i) {
                float drift = (float) Math.sin(this.elapsed * (12.0f + (float) i) + (float) i * 1.7f) * 5.0f;
                float rise = (float) Math.cos(this.elapsed * (10.0f + (float) i) + (float) i) * 4.0f;
                float size = 5.0f + (float) (i % 3) * 3.0f;
                batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, AlphanumericFieldFilter.applyScaledProgress(i, 0.06f, 0.44f, darkAlpha));
                batch.draw(this.whitePixel, drift + ((float) i * 6.0f + this.getX() - 10.0f), this.getY() + (float) (i % 3) * 8.0f + rise, size, size);
            }
            batch.setColor(1.0f, 0.68f, 0.86f, darkAlpha * 0.9f);
            batch.draw(this.whitePixel, this.getX() + 24.0f, this.getY() + 12.0f, 14.0f, 6.0f);
        } else if (this.moveName.contains("GUARD") || this.moveName.contains("VEIL") || this.moveName.contains("BUFFER") || this.moveName.contains("KERNEL")) {
            float shieldAlpha = alpha * pulse;
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, 0.3f * shieldAlpha);
            batch.draw(this.whitePixel, this.getX(), this.getY(), this.getWidth(), this.getHeight());
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, shieldAlpha);
            // The four 4-pixel strips trace a border just inside the actor's box, drawn over the
            // translucent fill.
            batch.draw(this.whitePixel, this.getX(), this.getY(), this.getWidth(), 4.0f);
            batch.draw(this.whitePixel, this.getX() + this.getWidth() - 4.0f, this.getY(), 4.0f, this.getHeight());
            batch.draw(this.whitePixel, this.getX(), this.getY(), 4.0f, this.getHeight());
            batch.draw(this.whitePixel, this.getX(), this.getY() + this.getHeight() - 4.0f, this.getWidth(), 4.0f);
            batch.setColor(1.0f, 1.0f, 1.0f, shieldAlpha * 0.55f);
            batch.draw(this.whitePixel, this.getX() + 8.0f, this.getY() + 8.0f, this.getWidth() - 16.0f, 2.0f);
        } else if (this.isBeamMove()) {
            float beamAlpha = alpha * pulse;
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, 0.2f * beamAlpha);
            batch.draw(this.whitePixel, this.getX() - 30.0f, this.getY() + 10.0f, 58.0f, 10.0f);
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, 0.72f * beamAlpha);
            batch.draw(this.whitePixel, this.getX() - 18.0f, this.getY() + 13.0f, 58.0f, 4.0f);
            batch.setColor(1.0f, 1.0f, 1.0f, 0.92f * beamAlpha);
            batch.draw(this.whitePixel, this.getX() + 24.0f, this.getY() + 11.0f, 12.0f, 8.0f);
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, beamAlpha * 0.7f);
            // Four trailing dots step 10 pixels further left each time and alternate between two
            // heights 14 pixels apart.
            for (int i = 0; i < 4; ++i) {
                batch.draw(this.whitePixel, this.getX() - 10.0f - (float) i * 10.0f, this.getY() + 6.0f + (float) (i % 2) * 14.0f, 5.0f, 5.0f);
            }
        } else if (this.isWhirlMove()) {
            float whirlAlpha = alpha * pulse;
            for (int i = 0; i < 8; ++i) {
                // Eight dots start 45 degrees apart and all turn 120 degrees per second around a
                // point near the box centre, at radii 7, 11, 15 and 19 by i % 4.
                float angle = (float) Math.toRadians((float) i * 45.0f + this.elapsed * 120.0f);
                float radius = 7.0f + (float) (i % 4) * 4.0f;
                float px = this.getX() + 22.0f + (float) Math.cos(angle) * radius;
                float py = this.getY() + 15.0f + (float) Math.sin(angle) * radius;
                batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, AlphanumericFieldFilter.applyScaledProgress(i % 3, 0.18f, 0.45f, whirlAlpha));
                float size = 5.0f + (float) (i % 2) * 3.0f;
                batch.draw(this.whitePixel, px, py, size, size);
            }
            batch.setColor(1.0f, 1.0f, 1.0f, whirlAlpha * 0.75f);
            batch.draw(this.whitePixel, this.getX() + 18.0f, this.getY() + 11.0f, 12.0f, 8.0f);
        } else if (this.isPhaseMove()) {
            float phaseAlpha = alpha * pulse;
            // The two slabs move by the same shift in opposite directions, so their overlap widens
            // and narrows.
            float shift = (float) Math.sin(this.elapsed * 26.0f) * 4.0f;
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, 0.26f * phaseAlpha);
            batch.draw(this.whitePixel, this.getX() - 10.0f + shift, this.getY() + 4.0f, 40.0f, 22.0f);
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, 0.62f * phaseAlpha);
            batch.draw(this.whitePixel, this.getX() + 6.0f - shift, this.getY() + 8.0f, 34.0f, 14.0f);
            batch.setColor(1.0f, 1.0f, 1.0f, phaseAlpha * 0.78f);
            batch.draw(this.whitePixel, this.getX() + 26.0f, this.getY() + 12.0f, 12.0f, 6.0f);
        } else {
            // Any move outside every category, including the CORE_STRIKE default, gets this glow
            // with a bar tilted -12 degrees.
            float impactAlpha = alpha * pulse;
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, 0.3f * impactAlpha);
            batch.draw(this.whitePixel, this.getX() - 14.0f, this.getY() + 6.0f, 52.0f, 18.0f);
            batch.setColor(this.typeColor.r, this.typeColor.g, this.typeColor.b, impactAlpha);
            this.drawRotatedQuad(batch, this.getX() + 5.0f, this.getY() + 9.0f, 34.0f, 8.0f, -12.0f);
            batch.setColor(1.0f, 1.0f, 1.0f, impactAlpha * 0.85f);
            batch.draw(this.whitePixel, this.getX() + 27.0f, this.getY() + 11.0f, 10.0f, 6.0f);
        }
        batch.setColor(tempColor);
    }

    /**
     * The pivot sits at the left edge's midpoint, so each quad rotates around its starting end and
     * not its centre.
     */
    public void drawRotatedQuad(Batch batch, float x, float y, float width, float height, float rotation) {
        batch.draw(this.whitePixel, x, y, 0.0f, height * 0.5f, width, height, 1.0f, 1.0f, rotation);
    }

    /**
     * Like the other category tests, matching is by substring on the upper-cased name, and the
     * categories overlap.
     */
    public boolean isBeamMove() {
        return this.moveName.contains("BEAM") || this.moveName.contains("LANCE") || this.moveName.contains("DATA_SURGE") || this.moveName.contains("CHECKSUM");
    }

    public boolean isDarkMove() {
        return this.moveName.contains("CORRUPT") || this.moveName.contains("INFECTION") || this.moveName.contains("WILDCARD") || this.moveName.contains("ZERO_TRACE");
    }

    public boolean isElectricMove() {
        return this.moveName.contains("ARC") || this.moveName.contains("STATIC") || this.moveName.contains("OVERCLOCK") || this.moveName.contains("SIGNAL");
    }

    public boolean isPhaseMove() {
        return this.moveName.contains("PHASE") || this.moveName.contains("WILDCARD") || this.moveName.contains("ZERO_TRACE") || this.moveName.contains("RESET");
    }

    public boolean isWhirlMove() {
        return this.moveName.contains("STORM") || this.moveName.contains("BLOOM") || this.moveName.contains("BURST") || this.moveName.contains("LOOP");
    }
}
