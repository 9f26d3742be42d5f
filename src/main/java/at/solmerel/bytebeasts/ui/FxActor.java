package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * A rift effect over the wild beast, 180 x 180: FRACTURE draws cracks bursting outwards from the
 * centre, LOCK draws four brackets closing in on it. The caller fades and removes it. With reduced
 * motion both are drawn in their end state, without movement.
 */
public final class FxActor extends Actor {

    public enum FxKind {FRACTURE, LOCK}

    public static final float SIZE = 180f;

    public final Color tint;
    public final FxKind kind;
    public final boolean reduceMotion;
    public final TextureRegion pixel = UiStyles.getOrCreateSkin().getRegion("white");
    public float time;

    public FxActor(Color tint, FxKind kind, boolean reduceMotion) {
        this.tint = new Color(tint == null ? UiStyles.ACCENT : tint);
        this.kind = kind == null ? FxKind.FRACTURE : kind;
        this.reduceMotion = reduceMotion;
        setSize(SIZE, SIZE);
        setOrigin(SIZE * 0.5f, SIZE * 0.5f);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        time += delta;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Color previous = batch.getColor().cpy();
        float alpha = getColor().a * parentAlpha;
        float cx = getX() + getWidth() * 0.5f;
        float cy = getY() + getHeight() * 0.5f;
        float half = Math.min(getWidth(), getHeight()) * 0.5f;
        // 0 -> 1 over the first 0.3 s; reduced motion starts at the end state.
        float grow = reduceMotion ? 1f : Math.min(1f, time / 0.3f);
        if (kind == FxKind.FRACTURE) {
            for (int i = 0; i < 9; i++) {
                float angle = i * 40f + (i % 2) * 13f;
                float length = half * (0.55f + (i % 3) * 0.15f) * grow;
                batch.setColor(tint.r, tint.g, tint.b, alpha * 0.85f);
                batch.draw(pixel, cx, cy - 1.5f, 0f, 1.5f, length, 3f, 1f, 1f, angle);
                // A kink near the end of every crack.
                float kx = cx + MathUtils.cosDeg(angle) * length;
                float ky = cy + MathUtils.sinDeg(angle) * length;
                batch.setColor(1f, 1f, 1f, alpha * 0.7f);
                batch.draw(pixel, kx, ky - 1f, 0f, 1f, length * 0.3f, 2f, 1f, 1f, angle + 35f);
            }
            batch.setColor(1f, 1f, 1f, alpha * (reduceMotion ? 0.5f : Math.max(0f, 1f - time * 2f)));
            float flash = half * 0.35f;
            batch.draw(pixel, cx - flash * 0.5f, cy - flash * 0.5f, flash, flash);
        } else {
            // Brackets start outside the box and settle at 60% of it.
            float reach = half * (0.6f + 0.4f * (1f - grow));
            float arm = half * 0.32f;
            float thick = 4f;
            batch.setColor(tint.r, tint.g, tint.b, alpha);
            for (int corner = 0; corner < 4; corner++) {
                float sx = corner % 2 == 0 ? -1f : 1f;
                float sy = corner < 2 ? -1f : 1f;
                float px = cx + sx * reach;
                float py = cy + sy * reach;
                batch.draw(pixel, sx < 0 ? px : px - arm, sy < 0 ? py : py - thick, arm, thick);
                batch.draw(pixel, sx < 0 ? px : px - thick, sy < 0 ? py : py - arm, thick, arm);
            }
            float pulse = reduceMotion ? 0.6f : 0.5f + 0.3f * MathUtils.sin(time * 10f);
            batch.setColor(tint.r, tint.g, tint.b, alpha * 0.25f * pulse);
            batch.draw(pixel, cx - reach, cy - reach, reach * 2f, reach * 2f);
        }
        batch.setColor(previous);
    }
}
