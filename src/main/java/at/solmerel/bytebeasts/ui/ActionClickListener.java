/*
 * Handles clicks with one listener class, where op picks the action and owner is cast to the type
 * that op needs. Op 0 runs a GameActionTask, 1 removes a Table, 2 opens the beast collection from
 * a RosterScreen, and 3 routes from a HomeScreen. Any other op clears a LoadoutScreen popup. An
 * owner that does not match its op throws ClassCastException at click time, not at construction.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.context.BeastsGame;

import app.screens.BeastCollectionScreen;
import app.screens.HomeScreen;
import app.screens.LoadoutScreen;
import app.screens.RosterScreen;

import at.solmerel.bytebeasts.android.GameActionTask;

public final class ActionClickListener extends ClickListener {

    public final Object owner;
    public final int op;

    public ActionClickListener(int op, Object owner) {
        this.op = op;
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        switch (op) {
            case 0: ((GameActionTask) owner).run(); break;
            case 1: ((Table) owner).remove(); break;
            case 2: {
                BeastsGame game = ((RosterScreen) owner).game;
                game.setScreen(new BeastCollectionScreen(game));
                break;
            }
            case 3: {
                // Route by the ordinal of the home screen's current state.
                HomeScreen home = (HomeScreen) owner;
                int ordinal = home.state.ordinal();
                BeastsGame game = home.game;
                // Ordinals 0, 4 and 5 all reach the op 11 runnable (help screen). Ordinal 2
                // schedules op 12 and 3 resumes in place. Any other ordinal schedules op 13
                // (showBeast). Screen changes are handed to runOnceOnMainThread instead of being
                // set here.
                if (ordinal != 0) {
                    if (ordinal == 2) {
                        game.runOnceOnMainThread(new ScreenActionRunnable(game, 12));
                        break;
                    }
                    if (ordinal == 3) {
                        home.resumeCurrent();
                        break;
                    }
                    if (ordinal != 4 && ordinal != 5) {
                        game.runOnceOnMainThread(new ScreenActionRunnable(game, 13));
                        break;
                    }
                }
                game.runOnceOnMainThread(new ScreenActionRunnable(game, 11));
                break;
            }

            // Op 4 has no case of its own and lands here, so its owner must be a LoadoutScreen;
            // the loadout popup's cancel button relies on this.
            default:
                ((LoadoutScreen) owner).clearPopup();
                break;
        }
    }

}
