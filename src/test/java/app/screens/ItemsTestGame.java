package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.List;

import support.GdxTestHost;

/** Test setup shared by the items-area screen tests: a started game with a companion. */
final class ItemsTestGame {
    /** The desktop stand-in with a step counter the test sets. */
    static final class StepPlatform extends DemoWorldPlatform {
        int steps;

        @Override
        public int getStepsToday() {
            return steps;
        }
    }

    private ItemsTestGame() { }

    /** A started game (fresh save) whose current companion is an owned beast. */
    static BeastsGame start(StepPlatform platform) {
        GdxTestHost.start();
        DemoWorldPlatform.reset();
        BeastsGame game = new BeastsGame(platform);
        game.create();
        Beast beast = ResourceLoader.beasts.values().stream()
                .filter(b -> b.evolution != null && b.evolution.next != null && !b.evolution.next.isEmpty())
                .findFirst().orElseThrow();
        game.playerData.addHatchedBeast(beast.id);
        game.playerData.currentBeast = beast;
        return game;
    }

    /** Clicks the last button showing this text (a dialog's confirm comes after the screen's buttons). */
    static void clickLast(Stage stage, String text) {
        List<TextButton> found = GdxTestHost.findAll(stage, TextButton.class, b -> text.contentEquals(b.getText()));
        GdxTestHost.click(found.get(found.size() - 1));
    }

    /** The text of the toast on the stage, or null when none shows. */
    static String toast(Stage stage) {
        for (Actor actor : stage.getActors()) {
            if ("bb-toast".equals(actor.getName())) {
                return GdxTestHost.findAll(stage, Label.class, l -> l.isDescendantOf(actor)).get(0).getText().toString();
            }
        }
        return null;
    }
}
