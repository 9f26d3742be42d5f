/*
 * Draws a radar-style compass: a dark panel, element-tinted rings, a rotating sweep line, a needle
 * placed by the target heading relative to the current heading, a fixed north marker, a four-bar
 * charge meter, and cardinal and text labels. setState wraps headings into [0, 360) and clamps
 * charge, and setLabels replaces null strings. act adds frame time, which drives the sweep and the
 * needle pulse. draw ends the caller's batch to render shapes with the ShapeRenderer and then
 * restarts it for the text, so it must be called while that batch is begun.
 */
package at.solmerel.bytebeasts.ui;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import text.Strings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;

import java.util.Locale;

/** Compass actor that points toward a target heading and shows a signal meter. */
public final class CompassActor extends Actor {
    public final BitmapFont font;
    public final ShapeRenderer shapes = new ShapeRenderer();
    /**
     * A new Matrix4 is the identity, so labels drawn with it land at the same stage coordinates
     * that the shapes use.
     */
    public final Matrix4 stageTransform = new Matrix4();
    /**
     * Holds the batch's transform while the labels are drawn, so it can be put back afterwards.
     */
    public final Matrix4 savedTransform = new Matrix4();

    public float headingOffset;
    public float targetHeading;
    public float charge;
    /**
     * Seconds accumulated by act; these drive the sweep angle and the pulsing of the needle.
     */
    public float time;
    /**
     * When true, the cardinal labels turn with headingOffset instead of staying fixed with N at
     * the top.
     */
    public boolean alignNorth;
    public String element = "CORE";
    public String title = "";
    public String subtitle = "";
    public String footer = "";

    public CompassActor(BitmapFont font) { this.font = font; }

    @Override public void act(float delta) { super.act(delta); time += delta; }

    /** Offsets are in compass coordinates: 0 is north, 90 is east. */
    public void setState(float headingOffset, float targetHeading, float charge, String element, boolean alignNorth) {
        // Java's % keeps the sign of the dividend, so a negative remainder is moved up by 360: -30
        // becomes 330, and 725 becomes 5.
        float heading = headingOffset % 360f;
        this.headingOffset = heading < 0f ? heading + 360f : heading;
        float target = targetHeading % 360f;
        this.targetHeading = target < 0f ? target + 360f : target;
        // Charge is kept within [0, 1], the range that the bar thresholds and pulse amplitudes in
        // draw assume.
        this.charge = MathUtils.clamp(charge, 0f, 1f);
        // A null element falls back to CORE. Uppercasing with Locale.ROOT gives the same key to
        // typeColor whatever the device locale.
        this.element = element == null ? "CORE" : element.toUpperCase(Locale.ROOT);
        this.alignNorth = alignNorth;
    }

    public void setLabels(String title, String subtitle, String footer) {
        // Nulls become empty strings, so draw can call isEmpty on subtitle and pass all three
        // labels to the font without null checks.
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.footer = footer == null ? "" : footer;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // suspend sprite batching while the shapes are drawn
        batch.end();
        // The stage camera's combined matrix makes the ShapeRenderer draw in the same stage
        // coordinates as the origin computed below.
        Matrix4 projection = getStage().getCamera().combined;
        shapes.setProjectionMatrix(projection);
        // Converts the actor's bottom-left corner to stage coordinates; every shape below is
        // placed from this absolute point.
        Vector2 origin = localToStageCoordinates(new Vector2(0f, 0f));
        float centerX = origin.x + getWidth() * 0.5f;
        float centerY = origin.y + getHeight() * 0.5f;
        // The radius is 36% of the shorter side; for example, a 300 by 200 actor gives 72.
        float radius = Math.min(getWidth(), getHeight()) * 0.36f;
        Color accent = UiStyles.typeColor(element);
        // The field is public and can be assigned without setState, so it is clamped again here.
        float charge = MathUtils.clamp(this.charge, 0f, 1f);
        // Wraps the relative heading into (-180, 180]. Target 10 with heading 350 gives -340, then
        // 20 after adding 360. Target 350 with heading 10 gives 340, then -20.
        float relativeHeading = targetHeading - headingOffset;
        relativeHeading %= 360f;
        if (relativeHeading < 0f) relativeHeading += 360f;
        if (relativeHeading > 180f) relativeHeading -= 360f;

        // Blending is needed because most shape colours have alpha below 1. It is turned off again
        // before the sprite batch restarts.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // filled
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(new Color(0.020f, 0.034f, 0.050f, parentAlpha));
        shapes.rect(origin.x, origin.y, getWidth(), getHeight());
        shapes.setColor(new Color(accent.r, accent.g, accent.b, AlphanumericFieldFilter.applyScaledProgress(charge, 0.045f, 0.035f, parentAlpha)));
        // The halo ring at 1.02 of the radius is mostly covered by the darker disc at 0.82, so
        // only a tinted band remains visible.
        shapes.circle(centerX, centerY, radius * 1.02f, 72);
        shapes.setColor(new Color(0.012f, 0.021f, 0.032f, parentAlpha * 0.92f));
        shapes.circle(centerX, centerY, radius * 0.82f, 72);
        shapes.end();

        // outlines
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(new Color(UiStyles.BORDER.r, UiStyles.BORDER.g, UiStyles.BORDER.b, parentAlpha * 0.6f));
        shapes.circle(centerX, centerY, radius, 72);
        shapes.circle(centerX, centerY, radius * 0.68f, 64);
        shapes.circle(centerX, centerY, radius * 0.34f, 48);
        shapes.setColor(new Color(UiStyles.BORDER.r, UiStyles.BORDER.g, UiStyles.BORDER.b, parentAlpha * 0.24f));
        shapes.line(centerX - radius, centerY, centerX + radius, centerY);
        shapes.line(centerX, centerY - radius, centerX, centerY + radius);
        // The sweep turns 48 degrees per second, one full turn every 7.5 seconds. Subtracting 90
        // makes it start pointing straight down and then turn counterclockwise.
        float sweep = (time * 48f) % 360f;
        shapes.setColor(new Color(accent.r, accent.g, accent.b, AlphanumericFieldFilter.applyScaledProgress(charge, 0.16f, 0.18f, parentAlpha)));
        shapes.line(centerX, centerY, centerX + MathUtils.cosDeg(sweep - 90f) * radius * 0.94f,
                centerY + MathUtils.sinDeg(sweep - 90f) * radius * 0.94f);
        shapes.end();

        // Converts a compass angle (clockwise from north) into a math angle (counterclockwise from
        // east). Relative 0 gives 90, straight up; relative 90 gives 0, to the right.
        float displayHeading = 90f - relativeHeading;
        // At charge 0.999 or above the needle sits at the centre, which also raises the title and
        // hides the subtitle further down. Otherwise it sits at 73% of the radius.
        float needleDistance = charge >= 0.999f ? 0f : radius * 0.73f;
        float needleX = centerX + MathUtils.cosDeg(displayHeading) * needleDistance;
        float needleY = centerY + MathUtils.sinDeg(displayHeading) * needleDistance;
        // The pulse factor swings around 1 with amplitude 0.05 at zero charge, rising to 0.13 at
        // full charge.
        float glow = 1f + (0.05f + charge * 0.08f) * MathUtils.sin(time * 5f);

        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(new Color(accent.r, accent.g, accent.b, AlphanumericFieldFilter.applyScaledProgress(charge, 0.18f, 0.1f, parentAlpha)));
        shapes.circle(needleX, needleY, 25f * glow, 28);
        shapes.setColor(new Color(accent.r, accent.g, accent.b, parentAlpha * 0.98f));
        shapes.circle(needleX, needleY, 8f * glow, 22);
        // Drawn while Filled is begun, so both needles come out as filled triangles. The second
        // needle is fixed pointing north, just above centre.
        drawNeedle(needleX, needleY, relativeHeading, 15f * glow);
        shapes.setColor(new Color(UiStyles.HIGHLIGHT.r, UiStyles.HIGHLIGHT.g, UiStyles.HIGHLIGHT.b, parentAlpha * 0.96f));
        drawNeedle(centerX, centerY + 4f, 0f, 11f);

        // Maps charge to 0 to 4 bars; for example, 0.6 gives 3. A charge of exactly 0.05 gives 0,
        // because the lowest test is strictly greater than 0.05.
        int bars = charge >= 0.78f ? 4 : charge >= 0.52f ? 3 : charge >= 0.27f ? 2 : charge > 0.05f ? 1 : 0;
        // Four bars, each 10 wide at a 17-unit pitch, span 61 units, so starting 31 left of the
        // centre places them about centrally.
        float meterX = centerX - 31f;
        float meterY = centerY - radius * 0.72f;
        for (int i = 0; i < 4; i++) {
            // Bars stand on a shared baseline and grow 5, 9, 13 and 17 units tall.
            float height = 5f + i * 4f;
            if (i < bars) shapes.setColor(new Color(accent.r, accent.g, accent.b, parentAlpha * 0.92f));
            else shapes.setColor(new Color(UiStyles.BORDER.r, UiStyles.BORDER.g, UiStyles.BORDER.b, parentAlpha * 0.42f));
            shapes.rect(meterX + i * 17f, meterY, 10f, height);
        }
        // The shape pass must end and the sprite batch must begin again before any font drawing,
        // because font.draw needs a begun batch.
        shapes.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
        batch.begin();

        // labels use stageTransform; the batch's matrix is restored at the end
        savedTransform.set(batch.getTransformMatrix());
        batch.setTransformMatrix(stageTransform);
        // N starts at 90 degrees (the top) and each later label steps 90 degrees clockwise. With
        // alignNorth set, the heading is added; for example, heading 90 puts N on the left.
        float labelRotation = 90f + (alignNorth ? headingOffset : 0f);
        font.setColor(UiStyles.TEXT_MUTED);
        // Scale and colour are set for each label group. They are reset to 1 and white at the end,
        // so the font passed in is left in its default state.
        font.getData().setScale(0.68f);
        String[] cardinals = {Strings.get("world.dir.n", "N"), Strings.get("world.dir.e", "E"),
                Strings.get("world.dir.s", "S"), Strings.get("world.dir.w", "W")};
        for (int index = 0; index < 4; index++) {
            float degrees = labelRotation - index * 90f;
            // Each label goes in a 28-wide box centred on a point 13 units inside the rim. The -14
            // moves the box left by half its width, and the +6 lifts the text so it sits around
            // that point.
            font.draw(batch, cardinals[index],
                    centerX + MathUtils.cosDeg(degrees) * (radius - 13f) - 14f,
                    centerY + MathUtils.sinDeg(degrees) * (radius - 13f) + 6f, 28f, Align.center, false);
        }

        font.setColor(accent);
        font.getData().setScale(0.92f);
        // The title sits 44 above the centre when the needle is centred, and 33 above otherwise.
        font.draw(batch, title, centerX - 80f, centerY + (needleDistance == 0f ? 44f : 33f), 160f, Align.center, false);
        if (!subtitle.isEmpty() && needleDistance > 0f) {
            font.setColor(UiStyles.TEXT_MUTED);
            font.getData().setScale(0.60f);
            font.draw(batch, subtitle, centerX - 80f, centerY - 12f, 160f, Align.center, false);
        }

        font.setColor(UiStyles.TEXT_MUTED);
        font.getData().setScale(0.64f);
        font.draw(batch, footer, centerX - 72f, centerY - radius * 0.36f, 144f, Align.center, false);
        font.getData().setScale(1f);
        font.setColor(Color.WHITE);
        // Restores the transform saved before the labels, so later drawing with this batch uses
        // its earlier transform.
        batch.setTransformMatrix(savedTransform);
    }

    /**
     * Expects the shape renderer to be begun and uses its current colour. The tip lies at the full
     * length along the heading, and the two back corners at 72% of the length at ±135 degrees,
     * forming an arrowhead with its base behind the point (x, y).
     */
    public void drawNeedle(float x, float y, float heading, float length) {
        float degrees = 90f - heading;
        float tipX = x + MathUtils.cosDeg(degrees) * length;
        float tipY = y + MathUtils.sinDeg(degrees) * length;
        float leftX = x + MathUtils.cosDeg(degrees + 135f) * length * 0.72f;
        float leftY = y + MathUtils.sinDeg(degrees + 135f) * length * 0.72f;
        float rightX = x + MathUtils.cosDeg(degrees - 135f) * length * 0.72f;
        float rightY = y + MathUtils.sinDeg(degrees - 135f) * length * 0.72f;
        // In outline mode the triangle is drawn as its three edges, in filled mode as one filled
        // triangle.
        shapes.triangle(tipX, tipY, leftX, leftY, rightX, rightY);
    }
}
