package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.ExpeditionOutcome;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.world.RiftEncounter;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Buttons of the expedition screen, selected by kind: 0 and 4 track the field lead on the hunt
 * screen, 1 abandons the lead, 2 claims a finished expedition and opens its report, 3 aborts the
 * running expedition and 5 goes home.
 */
public final class ExpeditionClickListener extends ClickListener {
    public final ExpeditionScreen screen;
    public final int kind;

    public ExpeditionClickListener(ExpeditionScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        BeastsGame game = screen.game;
        PlayerData data = game.playerData;
        switch (kind) {
            case 0:
            case 4: {
                // The lead is a hunt signal; tracking it makes the hunt screen select it.
                RiftEncounter lead = game.worldService.expeditionLead(data);
                if (lead != null) data.setTrackedRift(lead);
                game.showLevelSelect();
                break;
            }
            case 1:
                data.abandonExpeditionLead();
                game.setScreen(new ExpeditionScreen(game, null));
                break;
            case 2: {
                // claimExpedition returns null until the step target is reached, so the button
                // does nothing while the expedition is still running.
                ExpeditionOutcome outcome = data.claimExpedition();
                if (outcome != null) game.setScreen(new ExpeditionScreen(game, outcome));
                break;
            }
            case 3:
                data.cancelExpedition();
                game.setScreen(new ExpeditionScreen(game, null));
                break;
            default:
                game.runOnceOnMainThread(new ScreenActionRunnable(game, 7));
                break;
        }
    }
}
