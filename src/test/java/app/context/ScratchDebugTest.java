package app.context;

import app.screens.HomeScreen;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import org.junit.jupiter.api.Test;
import support.GdxTestHost;

class ScratchDebugTest {
    @Test
    void debug() {
        GdxTestHost.start();
        BeastsGame game = new BeastsGame();
        game.create();
        game.playerData.currentBeast = ResourceLoader.beasts.get("sproutling");
        game.playerData.addHatchedBeast("sproutling");
        game.playerData.onboardingStage = 1;
        game.showStartScreen();
        HomeScreen home = (HomeScreen) game.getScreen();
        home.stage.act(0.1f);
        home.stage.getViewport().update(390, 844, true);
        home.stage.act(0.1f);
        for (Actor a : home.stage.getActors()) System.out.println("top actor " + a + " touch=" + a.getTouchable() + " " + a.getWidth() + "x" + a.getHeight());
        Label hunt = GdxTestHost.findAll(home.stage, Label.class, l -> l.getText().toString().equals("HUNT")).get(0);
        Vector2 p = hunt.localToStageCoordinates(new Vector2(5, 5));
        System.out.println("hunt label at " + p + " hit=" + home.stage.hit(p.x, p.y, true));
        Vector2 s = home.stage.stageToScreenCoordinates(new Vector2(p));
        home.stage.touchDown((int) s.x, (int) s.y, 0, 0);
        home.stage.touchUp((int) s.x, (int) s.y, 0, 0);
        System.out.println("transitionDone=" + game.transitionDone);
        GdxTestHost.runPosted();
        System.out.println("screen now " + game.getScreen());
    }
}
