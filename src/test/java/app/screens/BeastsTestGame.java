package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.List;

import support.GdxTestHost;

/** Test setup shared by the home and beast screen tests: a started game with a companion. */
final class BeastsTestGame {
    private BeastsTestGame() { }

    /** A started game (fresh save) whose companion is the owned beast with this id. */
    static BeastsGame start(String companionId) {
        GdxTestHost.start();
        DemoWorldPlatform.reset();
        BeastsGame game = new BeastsGame();
        game.create();
        PlayerData data = game.playerData;
        data.addHatchedBeast(companionId);
        data.currentBeast = ResourceLoader.beasts.get(companionId);
        data.activeTeam.clear();
        data.activeTeam.add(companionId);
        return game;
    }

    static Beast beast(String id) {
        return ResourceLoader.beasts.get(id);
    }

    /** Shows the screen as the game does and returns it. */
    static <T extends at.solmerel.bytebeasts.ui.BaseScreen> T open(BeastsGame game, T screen) {
        game.setScreen(screen);
        return screen;
    }

    /** The tables on the stage that carry a listener of this type. */
    static List<Table> withListener(Stage stage, Class<? extends EventListener> type) {
        return GdxTestHost.findAll(stage, Table.class, t -> {
            for (EventListener listener : t.getListeners()) if (type.isInstance(listener)) return true;
            return false;
        });
    }

    /** The card (a table with a click listener) holding a label with exactly this text. */
    static Table cardWithLabel(Stage stage, String text) {
        List<Label> labels = GdxTestHost.findAll(stage, Label.class, l -> text.contentEquals(l.getText()));
        if (labels.size() != 1) throw new AssertionError(labels.size() + " labels show \"" + text + "\"");
        for (Actor actor = labels.get(0); actor != null; actor = actor.getParent()) {
            if (actor instanceof Table && !((Table) actor).getListeners().isEmpty()) return (Table) actor;
        }
        throw new AssertionError("no card holds \"" + text + "\"");
    }
}
