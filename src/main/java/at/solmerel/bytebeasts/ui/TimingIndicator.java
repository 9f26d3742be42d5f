package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

/**
 * The bind timing bar. A marker runs from position 0 towards END_POSITION; the target sits at
 * TARGET_POSITION. The touch handler (TimingTouchListener) resolves it and sets the grade; if
 * nobody does, it finishes by itself at the end of the run with MISS. A steady indicator (reduced
 * motion) keeps the marker on the target and waits for the tap, which grades STEADY.
 */
public final class TimingIndicator extends Widget {

    public enum TimingGrade {PERFECT, GREAT, GOOD, STEADY, MISS}

    public static final float TARGET_POSITION = 1.05f;
    public static final float END_POSITION = 1.45f;
    /** Positions per second: one unit every 0.9 s. */
    public static final float SPEED = 1f / 0.9f;

    public final boolean steady;
    public final TextureRegion pixel;
    public float position;
    public float pressedPosition = -1f;
    public boolean resolved;
    public boolean finished;
    public TimingGrade grade;

    public TimingIndicator(Skin skin, boolean steady) {
        this.pixel = skin.getRegion("white");
        this.steady = steady;
        this.position = steady ? TARGET_POSITION : 0f;
        this.grade = TimingGrade.MISS;
        setSize(getPrefWidth(), getPrefHeight());
    }

    /** The bind timing bonus of a grade, at most the engine's 0.12. */
    public static float gradeScale(TimingGrade grade) {
        if (grade == null) return 0f;
        switch (grade) {
            case PERFECT: return 0.12f;
            case GREAT: return 0.08f;
            case GOOD: return 0.04f;
            case STEADY: return 0.05f;
            default: return 0f;
        }
    }

    public static Color gradeColor(TimingGrade grade) {
        if (grade == null) return UiStyles.TEXT_MUTED;
        switch (grade) {
            case PERFECT: return UiStyles.HIGHLIGHT;
            case GREAT: return UiStyles.ACCENT_SOFT;
            case GOOD: return UiStyles.AMBER;
            case STEADY: return UiStyles.VIOLET;
            default: return UiStyles.CORAL;
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (resolved || finished || steady) return;
        position = Math.min(END_POSITION, position + delta * SPEED);
        if (position >= END_POSITION) {
            // Nobody pressed in time: a time-out, graded MISS.
            finished = true;
            grade = TimingGrade.MISS;
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        Color previous = batch.getColor().cpy();
        float alpha = getColor().a * parentAlpha;
        float x = getX(), y = getY(), w = getWidth(), h = getHeight();
        float trackH = h * 0.36f;
        float trackY = y + (h - trackH) * 0.5f;
        batch.setColor(UiStyles.BORDER.r, UiStyles.BORDER.g, UiStyles.BORDER.b, alpha);
        batch.draw(pixel, x, trackY, w, trackH);
        // Grade bands around the target, widest first.
        drawBand(batch, x, w, trackY, trackH, 0.28f, gradeColor(TimingGrade.GOOD), alpha * 0.45f);
        drawBand(batch, x, w, trackY, trackH, 0.16f, gradeColor(TimingGrade.GREAT), alpha * 0.55f);
        drawBand(batch, x, w, trackY, trackH, 0.07f, gradeColor(TimingGrade.PERFECT), alpha * 0.9f);
        float shown = resolved && pressedPosition >= 0f ? pressedPosition : position;
        float markerX = x + w * Math.min(1f, shown / END_POSITION);
        Color marker = resolved || finished ? gradeColor(grade) : UiStyles.TEXT_PRIMARY;
        batch.setColor(marker.r, marker.g, marker.b, alpha);
        batch.draw(pixel, markerX - 2f, y, 4f, h);
        batch.setColor(previous);
    }

    private void drawBand(Batch batch, float x, float w, float trackY, float trackH, float halfWidth, Color c, float alpha) {
        float from = Math.max(0f, TARGET_POSITION - halfWidth) / END_POSITION;
        float to = Math.min(END_POSITION, TARGET_POSITION + halfWidth) / END_POSITION;
        batch.setColor(c.r, c.g, c.b, alpha);
        batch.draw(pixel, x + w * from, trackY, w * (to - from), trackH);
    }

    @Override
    public float getPrefWidth() {
        return 300f;
    }

    @Override
    public float getPrefHeight() {
        return 34f;
    }
}
