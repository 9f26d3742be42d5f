package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;

/**
 * Draws a tinted backdrop using only the skin's white region. It paints a dark base, 24 horizontal
 * bands, scan lines, vertical grid lines, a horizon beam and 14 particles, each coloured by the
 * tint UiStyles gives for the normalised type. act accumulates time, which drives scrolling,
 * pulsing and drift unless still is set.
 */
public final class PanelWidget extends Widget {

    public static final Color TEMP = new Color();
    public final Color tint;
    public final TextureRegion pixel;
    public final boolean still;
    public float time;

    public PanelWidget(String type, boolean still) {
        // A null type becomes empty, and others are trimmed and upper-cased, so " abc " and "ABC"
        // get the same tint.
        String norm = type == null ? "" : type.trim().toUpperCase();
        this.still = still;
        this.tint = new Color(UiStyles.typeColor(norm));
        this.pixel = UiStyles.getOrCreateSkin().getRegion("white");
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        time += delta;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // TEMP is a shared static, so this saved copy holds only until the next PanelWidget draws.
        // It is passed back to setColor at the end.
        Color previous = TEMP.set(batch.getColor());

        float x = getX(), y = getY();
        float w = getWidth(), h = getHeight();
        int bands = 24;
        float bandH = h / bands;

        // Dark base.
        batch.setColor(0.035f, 0.05f, 0.07f, parentAlpha);
        batch.draw(pixel, x, y, w, h);

        // Tinted bands, brighter toward the top and bottom edges.
        for (int i = 0; i < bands; i++) {
            // Band 0 has t≈0.021, bottom≈0.954 and a≈0.053. Band 10 has t≈0.44 and a≈0.012. Band
            // 23 has t≈0.98, top≈0.965 and a≈0.082, so alpha is lowest just below the middle.
            float t = (i + 0.5f) / bands;
            float top = Math.max(0f, (t - 0.4f) / 0.6f);
            float bottom = Math.max(0f, (0.45f - t) / 0.45f);
            float a = 0.045f * bottom * bottom + 0.075f * top * top + 0.012f;
            batch.setColor(tint.r, tint.g, tint.b, a * parentAlpha);
            // Each band is drawn half a unit taller than bandH, overlapping the next.
            batch.draw(pixel, x, y + i * bandH, w, bandH + 0.5f);
        }

        // Scan lines, scrolling unless still.
        batch.setColor(tint.r, tint.g, tint.b, 0.1f * parentAlpha);
        // The offset stays within one 28-unit spacing: at time 4, 32 % 28 = 4, so the lines start
        // 4 units lower.
        float scroll = still ? 0f : (time * 8f) % 28f;
        for (float sy = y + 20f - scroll; sy < y + h; sy += 28f) {
            batch.draw(pixel, x + 8f, sy, w - 16f, 1f);
        }

        // Vertical grid lines.
        float gx = x + 18f;
        while (gx < x + w) {
            batch.draw(pixel, gx, y + 8f, 1f, h - 16f);
            gx += 38f;
        }

        // Horizon beam, pulsing unless still.
        float glow = still ? 0.75f : 0.65f + 0.18f * (float) Math.sin(time * 2.7f);
        batch.setColor(tint.r, tint.g, tint.b, 0.34f * (glow * parentAlpha));
        float hy = y + h * 0.48f;
        batch.draw(pixel, x + 18f, hy, w - 36f, 2f);

        batch.setColor(1f, 1f, 1f, (glow * parentAlpha) * 0.1f);
        batch.draw(pixel, x + 58f, hy + 2f, w - 116f, 1f);

        // Particles, drifting unless still.
        for (int i = 0; i < 14; i++) {
            // The seeds are fixed per index, so particles keep their places across frames; i = 1
            // gives seedX 0.73 and seedY 0.58.
            float seedX = ((i * 73) % 100) / 100f;
            float seedY = (((i * 41) + 17) % 100) / 100f;
            float drift = still ? 0f : (float) Math.sin((0.03f * i + 1.1f) * time + i) * 4f;
            // px comes from multiplyDiff on the width, a 24 margin, seedX and x + 12. py spreads
            // seedY over the height inside a 14-unit margin, plus drift.
            float px = AlphanumericFieldFilter.multiplyDiff(w, 24f, seedX, 12f + x);
            float py = y + 14f + ((h - 28f) * seedY) + drift;
            // Sizes cycle through 1.5, 2.5 and 3.5 with i.
            float size = 1.5f + (i % 3);
            batch.setColor(tint.r, tint.g, tint.b, AlphanumericFieldFilter.applyScaledProgress(i % 4, 0.035f, 0.2f, parentAlpha));
            batch.draw(pixel, px, py, size, size);
        }

        batch.setColor(previous);
    }

}
