/*
 * Runs one deferred UI step, chosen by an int code, on a single target cast to the type that code
 * expects. There is no separate argument, so each branch reads what it needs from the target
 * itself.
 */
package at.solmerel.bytebeasts.android;

import at.solmerel.bytebeasts.multiplayer.BattleCommand;
import at.solmerel.bytebeasts.ui.BattleActor;

import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import app.context.BeastsGame;

import app.screens.BattleScreen;
import app.screens.BeastInfoScreen;
import app.screens.DebugToolsPanel;
import app.screens.ForfeitButtonListener;
import app.screens.JoinRoomScreen;
import app.screens.LoadoutScreen;
import app.screens.MultiplayerConnectScreen;
import app.screens.MultiplayerHubScreen;
import app.screens.DebugMenuListener;

/** Runnable that runs one of several deferred UI actions, selected by {@code action}, on {@code target}. */
public final class UiActionTask implements Runnable {

    public final int action;
    public final Object target;

    public UiActionTask(int action, Object target) { this.action = action; this.target = target; }

    @Override
    public final void run() {
        switch (action) {
        case 0: ((RiftScanOverlayView.Listener) target).onScanComplete(); break;
        case 1: ((TextButton) target).setDisabled(false); break;
        case 2: { LoadoutScreen s = (LoadoutScreen) target; BeastsGame g = s.game;
            g.setScreen(new BeastInfoScreen(g, s.beast)); break; }
        case 3: ((MultiplayerConnectScreen) target).cancelAndBack(); break;
        case 4: { BeastsGame g = ((MultiplayerHubScreen.EditTeamListener) target).screen.game;
            g.setScreen(new MultiplayerHubScreen(g, null)); break; }
        // Pending multiplayer work is cancelled before the join screen is left, and the change
        // goes through the screen's switchTo rather than the game's setScreen.
        case 5: { JoinRoomScreen s = (JoinRoomScreen) target; BeastsGame g = s.game; g.multiplayer.cancelPending();
            s.switchTo(new MultiplayerHubScreen(g, null)); break; }
        case 6: ((BattleActor) target).setKnockedOut(true); break;
        case 7: { ForfeitButtonListener r = (ForfeitButtonListener) target;
            // Sends a FORFEIT command for the listener's battle screen, with -1 as the last
            // argument.
            BattleScreen.sendCommand(r.screen, BattleCommand.Type.FORFEIT, -1); break; }
        // Any code other than 0 to 7, including negative codes, falls through to here, so the
        // target must then be a debug menu listener.
        default: { BeastsGame g = ((DebugMenuListener) target).screen.game;
            g.setScreen(new DebugToolsPanel(g)); break; }
        }
    }
}
