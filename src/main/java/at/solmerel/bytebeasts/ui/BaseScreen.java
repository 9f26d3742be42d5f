package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

import app.context.BeastsGame;

import gfx.GameCamera;

/**
 * Shared base for screens: owns a {@link Stage} on an {@link ExtendViewport} sized for a 390x844 world
 * and the shared skin. Subclasses build their UI in {@link #build()}.
 */
public abstract class BaseScreen extends com.badlogic.gdx.r_2 {

    public final BeastsGame game;
    public final Stage stage;
    public final Skin skin;
    public boolean paused;
    public boolean disposed;

    /**
     * Each screen gets its own stage and viewport, while the skin is shared through UiStyles.
     */
    public BaseScreen(BeastsGame game) {
        this.game = game;
        Color baseColor = UiStyles.BASE_COLOR;
        GameCamera camera = new GameCamera();
        // Scaling, 390x844 world size and camera are set directly on the viewport.
        ExtendViewport viewport = new ExtendViewport();
        viewport.k = Scaling.b;
        viewport.i = 390f;
        viewport.j = 844f;
        viewport.a = camera;
        this.stage = new Stage(viewport);
        this.skin = UiStyles.getOrCreateSkin();
    }

    /** Handles a back press; defaults to the game's back navigation. */
    public void goBack() {
        game.onBackPressed();
    }

    /** Add your actors to {@link #stage} here. */
    public abstract void build();

    public void update(float delta) { }

    /**
     * Forwards the window size to the viewport. Call this whenever the window is resized.
     */
    public final void updateViewport(int width, int height) {
        stage.getViewport().b(width, height);
    }

    @Override
    public final void dispose() {
        // The flag is set before onDispose runs, so a dispose reached again from onDispose or a
        // later call returns early.
        if (disposed) {
            return;
        }
        disposed = true;
        // onDispose runs while the stage still exists, so subclasses can still reach its actors.
        onDispose();
        stage.dispose();
    }

    /** Subclasses release any resources they own here. */
    public void onDispose() { }

}
