package support;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessFileHandle;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Test host: a headless libGDX whose loop never runs (posted runnables run when a test calls
 * {@link #runPosted()}), a mocked GL, the assets folder as internal files and a fresh folder per
 * {@link #start()} for local files (saves).
 */
public final class GdxTestHost {

    public static final File ASSETS = new File("assets").getAbsoluteFile();
    private static File localDir;

    private GdxTestHost() { }

    /** Starts the host once per JVM and gives every call a new, empty local folder. */
    public static synchronized void start() {
        if (!(Gdx.app instanceof HeadlessApplication)) {
            HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            config.updatesPerSecond = -1;
            new HeadlessApplication(new ApplicationAdapter() { }, config);
        }
        Gdx.gl = Gdx.gl20 = mockGl();
        try {
            localDir = java.nio.file.Files.createTempDirectory("bytebeasts-test").toFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Gdx.files = new TestFiles(Gdx.files);
    }

    /** The folder local files (saves) go to since the last {@link #start()}. */
    public static File localDir() {
        return localDir;
    }

    /** Runs posted runnables, and the ones they post, until none is left. */
    public static void runPosted() {
        HeadlessApplication app = (HeadlessApplication) Gdx.app;
        for (int round = 0; round < 50 && app.executeRunnables(); round++) { }
    }

    /** Clicks an actor as a player's tap would: each of its click listeners gets the click. */
    public static void click(Actor actor) {
        InputEvent event = new InputEvent();
        event.setType(InputEvent.Type.touchUp);
        event.setStage(actor.getStage());
        event.setListenerActor(actor);
        event.setTarget(actor);
        for (EventListener listener : actor.getListeners().toArray(EventListener.class)) {
            if (listener instanceof ClickListener) {
                ((ClickListener) listener).clicked(event, actor.getWidth() / 2f, actor.getHeight() / 2f);
            }
        }
    }

    /** All actors of the given type on the stage that match. */
    public static <T extends Actor> List<T> findAll(Stage stage, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(stage.getRoot(), type, test, found);
        return found;
    }

    /** The only button on the stage showing exactly this text. */
    public static TextButton button(Stage stage, String text) {
        List<TextButton> found = findAll(stage, TextButton.class, b -> text.contentEquals(b.getText()));
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " buttons show \"" + text + "\"");
        }
        return found.get(0);
    }

    private static <T extends Actor> void collect(Actor actor, Class<T> type, Predicate<T> test, List<T> found) {
        if (type.isInstance(actor) && test.test(type.cast(actor))) found.add(type.cast(actor));
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) collect(child, type, test, found);
        }
    }

    public static GL20 mockGl() {
        GL20 gl = mock(GL20.class);
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        doAnswer(call -> {
            int pname = call.getArgument(1);
            ((IntBuffer) call.getArgument(2)).put(0, pname == GL20.GL_COMPILE_STATUS ? 1 : 0);
            return null;
        }).when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
        doAnswer(call -> {
            int pname = call.getArgument(1);
            ((IntBuffer) call.getArgument(2)).put(0, pname == GL20.GL_LINK_STATUS ? 1 : 0);
            return null;
        }).when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
        return gl;
    }

    /** Internal files from the assets folder, local files from the test's own folder. */
    private static final class TestFiles implements Files {
        private final Files base;

        TestFiles(Files base) {
            this.base = base instanceof TestFiles ? ((TestFiles) base).base : base;
        }

        @Override
        public FileHandle getFileHandle(String path, FileType type) {
            switch (type) {
                case Internal: return internal(path);
                case Local: return local(path);
                default: return base.getFileHandle(path, type);
            }
        }

        @Override public FileHandle classpath(String path) { return base.classpath(path); }
        @Override public FileHandle internal(String path) {
            // A path already resolved against the assets folder (e.g. a font's page next to it) stays as it is.
            File file = new File(path);
            return new HeadlessFileHandle(file.isAbsolute() ? file : new File(ASSETS, path), FileType.Internal);
        }
        @Override public FileHandle external(String path) { return base.external(path); }
        @Override public FileHandle absolute(String path) { return base.absolute(path); }
        @Override public FileHandle local(String path) { return new HeadlessFileHandle(new File(localDir, path), FileType.Absolute); }
        @Override public String getExternalStoragePath() { return base.getExternalStoragePath(); }
        @Override public boolean isExternalStorageAvailable() { return base.isExternalStorageAvailable(); }
        @Override public String getLocalStoragePath() { return localDir.getAbsolutePath() + File.separator; }
        @Override public boolean isLocalStorageAvailable() { return true; }
    }
}
