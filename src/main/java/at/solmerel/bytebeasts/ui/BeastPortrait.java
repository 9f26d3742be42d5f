package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

/**
 * A beast drawn from its sprite sheet ("beasts/&lt;image&gt;": 3 columns x 4 rows of frames). Row 0 is
 * idle, row 1 happy, row 2 hurt and row 3 down; the columns are the animation frames. A mood shows
 * its row for a moment, then the portrait returns to idle. The frame is fitted into the actor's
 * bounds; the scale given at construction sets the preferred size relative to the frame size.
 * Taps and drags reach {@link BeastTapListener} and {@link BeastDragListener} while interactive.
 */
public final class BeastPortrait extends Widget {

    public enum Mood {HAPPY, SCREAM, FALLEN, FED, SLEEP, PETTED, ATTACKING, BEING_ATTACKED}

    /** How long a mood row stays before the idle row returns. */
    public static final float MOOD_SECONDS = 1.4f;
    /** How long a dropped portrait lies down. */
    public static final float FALL_SECONDS = 1.6f;

    public final String path;
    public final float scale;
    public Texture texture;
    /** frames[row][column]; null until loaded or when the sheet could not be read. */
    public TextureRegion[][] frames;
    public boolean loadTried;

    public Mood mood;
    public float moodTime;
    public float time;
    public boolean animated = true;

    public boolean interactive = true;
    public boolean dragging;
    public boolean fallen;
    public float fallTime;

    public BeastPortrait(String path, float scale) {
        this.path = path;
        this.scale = scale;
        addListener(new BeastTapListener(this));
        addListener(new BeastDragListener(this));
    }

    /** Loads the sheet once; a missing or unreadable sheet leaves the portrait empty. */
    public void load() {
        if (loadTried) return;
        loadTried = true;
        try {
            texture = new Texture(Gdx.files.internal(path));
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            int frameW = Math.max(1, texture.getWidth() / 3);
            int frameH = Math.max(1, texture.getHeight() / 4);
            frames = TextureRegion.split(texture, frameW, frameH);
        } catch (Exception e) {
            Gdx.app.error("BeastPortrait", "Could not load beast sheet " + path, e);
            texture = null;
            frames = null;
        }
    }

    public void setMood(Mood mood) {
        this.mood = mood;
        this.moodTime = 0f;
    }

    /** Off keeps the idle frame still; moods still show. */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        time += delta;
        if (mood != null) {
            moodTime += delta;
            if (moodTime >= MOOD_SECONDS && !(mood == Mood.FALLEN && fallen)) mood = null;
        }
        if (fallen) {
            fallTime += delta;
            if (fallTime >= FALL_SECONDS) {
                fallen = false;
                if (mood == Mood.FALLEN) mood = null;
            }
        }
    }

    public int rowFor(Mood mood) {
        if (mood == null) return 0;
        switch (mood) {
            case HAPPY:
            case FED:
            case PETTED:
            case ATTACKING:
                return 1;
            case SCREAM:
            case BEING_ATTACKED:
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        load();
        if (frames == null || frames.length == 0) return;
        int row = Math.min(frames.length - 1, rowFor(fallen ? Mood.FALLEN : mood));
        TextureRegion[] rowFrames = frames[row];
        if (rowFrames.length == 0) return;
        // Idle frames cycle at 4 fps while animated; a mood plays its row at 8 fps.
        int column;
        if (mood != null || fallen) column = (int) ((mood != null ? moodTime : fallTime) * 8f) % rowFrames.length;
        else column = animated ? (int) (time * 4f) % rowFrames.length : 0;
        TextureRegion region = rowFrames[column];

        float fit = Math.min(getWidth() / region.getRegionWidth(), getHeight() / region.getRegionHeight());
        float w = region.getRegionWidth() * fit;
        float h = region.getRegionHeight() * fit;
        float x = getX() + (getWidth() - w) * 0.5f;
        float y = getY() + (getHeight() - h) * 0.5f;
        float rotation = getRotation();
        if (mood == Mood.HAPPY || mood == Mood.PETTED || mood == Mood.FED) {
            y += Math.abs(MathUtils.sin(moodTime * 9f)) * h * 0.06f;
        } else if (mood == Mood.SCREAM || mood == Mood.BEING_ATTACKED) {
            x += MathUtils.sin(moodTime * 60f) * w * 0.03f;
        } else if (mood == Mood.ATTACKING) {
            x += MathUtils.sin(Math.min(1f, moodTime / 0.3f) * MathUtils.PI) * w * 0.08f;
        } else if (mood == null && !fallen && animated) {
            y += MathUtils.sin(time * 2.2f) * h * 0.015f;
        }

        Color previous = batch.getColor().cpy();
        Color tint = getColor();
        batch.setColor(tint.r, tint.g, tint.b, tint.a * parentAlpha);
        batch.draw(region, x, y, w * 0.5f, h * 0.5f, w, h, getScaleX(), getScaleY(), rotation);
        batch.setColor(previous);
    }

    @Override
    public float getPrefWidth() {
        load();
        return frames == null ? 0f : frames[0][0].getRegionWidth() * scale;
    }

    @Override
    public float getPrefHeight() {
        load();
        return frames == null ? 0f : frames[0][0].getRegionHeight() * scale;
    }

    public void dispose() {
        if (texture != null) texture.dispose();
        texture = null;
        frames = null;
    }
}
