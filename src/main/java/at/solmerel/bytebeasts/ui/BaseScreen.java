package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

import app.context.BeastsGame;

/**
 * Shared base for screens: owns a {@link Stage} on an {@link ExtendViewport} sized for a 390x844 world
 * and the shared skin. Subclasses build their UI in {@link #build()}.
 */
public abstract class BaseScreen extends ScreenAdapter {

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
        OrthographicCamera camera = new OrthographicCamera();
        // Scaling, 390x844 world size and camera are set directly on the viewport.
        ExtendViewport viewport = new ExtendViewport(390f, 844f, camera);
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

    /** One frame: clear, update, then act and draw the stage. */
    @Override
    public void render(float delta) {
        ScreenUtils.clear(UiStyles.BASE_COLOR);
        update(delta);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        updateViewport(width, height);
    }

    /**
     * Forwards the window size to the viewport. Call this whenever the window is resized. The
     * camera is recentred, because the extended world size changes with the window and the screens'
     * fill-parent roots start at 0,0.
     */
    public final void updateViewport(int width, int height) {
        stage.getViewport().update(width, height, true);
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
