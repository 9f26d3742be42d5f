package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * A beast sprite in the multiplayer battle, drawn from its sheet ("beasts/&lt;image&gt;": 3 columns x
 * 4 rows; row 0 idle, 1 attack, 2 hit, 3 knocked out). ATTACK and HIT last stateDuration seconds
 * and then fall back to IDLE; KO stays until setKnockedOut(false). A flipped sprite is mirrored and
 * faces left (the opponent's side).
 */
public final class BattleActor extends Actor {

    public enum ActorState {IDLE, ATTACK, HIT, KO}

    /** Seconds per animation frame. */
    public static final float FRAME_SECONDS = 0.14f;

    public final String path;
    public final boolean flipped;
    /** Never null: an unreadable sheet is replaced by a blank one, so callers can always dispose it. */
    public Texture texture;
    public TextureRegion[][] frames;

    public ActorState state = ActorState.IDLE;
    public float stateTime;
    public float stateDuration;
    public int frameIndex;
    public float frameTime;

    public BattleActor(String path, boolean flipped) {
        this.path = path;
        this.flipped = flipped;
        try {
            texture = new Texture(Gdx.files.internal(path));
        } catch (Exception e) {
            Gdx.app.error("BattleActor", "Could not load beast sheet " + path, e);
            Pixmap blank = new Pixmap(3, 4, Pixmap.Format.RGBA8888);
            texture = new Texture(blank);
            blank.dispose();
        }
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        frames = TextureRegion.split(texture, Math.max(1, texture.getWidth() / 3), Math.max(1, texture.getHeight() / 4));
    }

    /** KO shows the down row until cleared; clearing it returns to IDLE. */
    public void setKnockedOut(boolean knockedOut) {
        if (knockedOut) {
            if (state == ActorState.KO) return;
            state = ActorState.KO;
        } else {
            if (state != ActorState.KO) return;
            state = ActorState.IDLE;
        }
        stateTime = 0f;
        stateDuration = 0f;
        frameIndex = 0;
        frameTime = 0f;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        stateTime += delta;
        if ((state == ActorState.ATTACK || state == ActorState.HIT) && stateTime >= stateDuration) {
            state = ActorState.IDLE;
            stateTime = 0f;
            frameIndex = 0;
        }
        frameTime += delta;
        while (frameTime >= FRAME_SECONDS) {
            frameTime -= FRAME_SECONDS;
            frameIndex++;
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        int row = Math.min(frames.length - 1, state.ordinal());
        TextureRegion[] rowFrames = frames[row];
        if (rowFrames.length == 0) return;
        // KO holds its last frame; the other states loop.
        int column = state == ActorState.KO
                ? Math.min(frameIndex, rowFrames.length - 1)
                : Math.floorMod(frameIndex, rowFrames.length);
        TextureRegion region = rowFrames[column];
        float fit = Math.min(getWidth() / region.getRegionWidth(), getHeight() / region.getRegionHeight());
        float w = region.getRegionWidth() * fit;
        float h = region.getRegionHeight() * fit;
        float x = getX() + (getWidth() - w) * 0.5f;
        float y = getY() + (getHeight() - h) * 0.5f;

        Color previous = batch.getColor().cpy();
        Color tint = getColor();
        // A knocked-out beast is drawn greyed.
        float shade = state == ActorState.KO ? 0.45f : 1f;
        batch.setColor(tint.r * shade, tint.g * shade, tint.b * shade, tint.a * parentAlpha);
        batch.draw(region, x, y, w * 0.5f, h * 0.5f, w, h,
                flipped ? -getScaleX() : getScaleX(), getScaleY(), getRotation());
        batch.setColor(previous);
    }
}
