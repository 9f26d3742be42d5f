/*
 * Routes a click on a hunt-screen button to one HuntScreen action, chosen by the action code fixed
 * at construction. The listener keeps no state of its own.
 */
package app.screens;

import at.solmerel.bytebeasts.world.RiftEncounter;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class RiftButtonListener extends ClickListener {
    public final int action; // 0 = start screen, 1 = signals, 2 = field event, 3 = scan tracked rift, 4 = local tutorial rift, 5/6 = room rift, other = home cache
    public final HuntScreen screen;
    public RiftButtonListener(HuntScreen screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override public final void clicked(InputEvent event, float x, float y) {
        switch (action) {
            case 0:
                screen.game.showStartScreen();
                break;
            case 1:
                screen.showSignals();
                break;
            case 2:
                HuntScreen.claimFieldEvent(screen, screen.fieldEvent);
                break;
            case 3:
                // With nothing tracked, the button falls back to the signal list, and a disabled
                // scan button blocks the scan.
                if (screen.trackedEncounter == null) screen.showSignals();
                else if (!screen.scanButton.isDisabled()) screen.startScan(screen.trackedEncounter, false);
                break;
            case 4:
                HuntScreen s = screen;
                s.game.playerData.tutorialRiftLocal = true; s.game.playerData.save();
                // lastDistance is reset to -1 before refresh(true), and the scan starts only if
                // the refreshed tracked encounter is a tutorial one.
                s.lastDistance = -1;
                s.refresh(true);
                RiftEncounter tutorial = s.trackedEncounter;
                if (tutorial != null && tutorial.isTutorial()) s.startScan(s.trackedEncounter, true);
                break;
            case 5:
                HuntScreen.tryRoomRift(screen);
                break;
            // Codes 5 and 6 both run tryRoomRift.
            case 6:
                HuntScreen.tryRoomRift(screen);
                break;
            default:
                // Any other code claims the world service's home cache through the field-event
                // path.
                HuntScreen.claimFieldEvent(screen, screen.game.worldService.homeCache());
        }
    }
}
