package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.List;
import java.util.function.Predicate;

import support.GdxTestHost;

/** Test setup shared by the hunt, scan and rift battle tests: a started game on the desktop stand-in with a companion. */
final class RiftTestGame {
    private RiftTestGame() { }

    static BeastsGame start() {
        GdxTestHost.start();
        DemoWorldPlatform.reset();
        BeastsGame game = new BeastsGame();
        game.create();
        Beast companion = ResourceLoader.beasts.get("sproutling");
        game.playerData.addHatchedBeast(companion.id);
        game.playerData.currentBeast = companion;
        return game;
    }

    /** A player's tap: touch down then up on the actor, so press-timing listeners see both. */
    static void tap(Actor actor) {
        for (InputEvent.Type type : new InputEvent.Type[]{InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
            InputEvent event = new InputEvent();
            event.setType(type);
            event.setStageX(actor.localToStageCoordinates(new com.badlogic.gdx.math.Vector2()).x);
            event.setStageY(actor.localToStageCoordinates(new com.badlogic.gdx.math.Vector2()).y);
            actor.fire(event);
        }
    }

    /** The only actor on the stage with a listener of this type that passes the test. */
    static <L extends EventListener> Actor withListener(Stage stage, Class<L> type, Predicate<L> test) {
        List<Actor> found = GdxTestHost.findAll(stage, Actor.class, a -> {
            for (EventListener l : a.getListeners()) if (type.isInstance(l) && test.test(type.cast(l))) return true;
            return false;
        });
        if (found.size() != 1) throw new AssertionError(found.size() + " actors listen with " + type.getSimpleName());
        return found.get(0);
    }

    /** Runs the stage (and screen) for the given seconds in small steps. */
    static void play(BeastsGame game, float seconds) {
        for (float t = 0f; t < seconds; t += 0.05f) {
            at.solmerel.bytebeasts.ui.BaseScreen screen = (at.solmerel.bytebeasts.ui.BaseScreen) game.getScreen();
            screen.update(0.05f);
            screen.stage.act(0.05f);
            GdxTestHost.runPosted();
        }
    }
}
