/*
 * Handles touches on the home screen's beast and shares gesture state with HomeScreen through its
 * public fields (lastTouchX/Y, dragDistance, petTriggered, mode). touchDown ignores touches that
 * land under petArea. Otherwise it records the start point and clears the drag state, then returns
 * true so the drag and release events follow. touchDragged acts only in PET mode, adding up the
 * stroke length to trigger one pet and then repeated hearts. touchUp chooses by mode: a pet for an
 * untriggered PET gesture, play with a small hop, waking from REST, or a feeding hint.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.ui.BeastPortrait;

import text.Strings;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

// -----------------------------------------------------------------------
// Touch gestures on the home screen's beast.
//
// PET mode   : dragging far enough performs a pet care action; continued
//              stroking shows hearts. A plain tap also pets.
// PLAY mode  : tapping the beast performs a play action.
// FEED mode  : a hint is shown.
// REST mode  : beast wakes up on tap.
// -----------------------------------------------------------------------
public final class PetTouchListener extends InputListener {
    public final HomeScreen home;
    public final Beast beast;

    public PetTouchListener(HomeScreen home, Beast beast) { this.home = home; this.beast = beast; }

    @Override public final boolean touchDown(InputEvent ev, float x, float y, int ptr, int btn) {
        Actor hit = ev.getTarget();
        boolean onPetArea = false;
        // Walks up from the hit actor through its parents; if any ancestor is petArea, the touch
        // belongs to that area.
        for (Actor a = hit; a != null; a = a.getParent()) if (a == home.petArea) { onPetArea = true; break; }
        // touches inside petArea are left to its own controls
        if (onPetArea) return false;
        home.lastTouchX = ev.getStageX(); home.lastTouchY = ev.getStageY();
        home.dragDistance = 0f;
        home.petTriggered = false;
        // Returning true claims the touch, so touchDragged and touchUp are delivered for it.
        return true;
    }

    @Override public final void touchDragged(InputEvent ev, float x, float y, int ptr) {
        if (home.mode != HomeScreen.Mode.PET) return;
        float dx = ev.getStageX() - home.lastTouchX, dy = ev.getStageY() - home.lastTouchY;
        // Adds up the length of each movement step rather than the straight-line distance, so
        // back-and-forth strokes count in full. For example, moves of 30 and 15 total 45, which
        // passes the 42 threshold.
        home.dragDistance += (float) Math.sqrt(dx * dx + dy * dy);
        home.lastTouchX = ev.getStageX(); home.lastTouchY = ev.getStageY();
        // Crossing 42 for the first time in a gesture triggers exactly one pet care action.
        if (!home.petTriggered && home.dragDistance >= 42f) {
            home.petTriggered = true;
            home.performCare(beast, PlayerData.CareAction.PET);
        } else if (home.petTriggered && home.dragDistance >= 90f) {
            // keep rewarding continued petting
            home.dragDistance = 50f;
            home.showBubble("♥");
            if (home.portrait != null) home.portrait.setMood(BeastPortrait.Mood.PETTED);
        }
    }

    @Override public final void touchUp(InputEvent ev, float x, float y, int ptr, int btn) {
        Actor hit = ev.getTarget();
        boolean onPetArea = false;
        // Same petArea test as in touchDown, so a release over petArea's own controls does nothing
        // here.
        for (Actor a = hit; a != null; a = a.getParent()) if (a == home.petArea) { onPetArea = true; break; }
        if (onPetArea) return;
        // A tap, or a drag too short to have petted, still pets on release; a drag that already
        // petted does not pet a second time.
        if (home.mode == HomeScreen.Mode.PET && !home.petTriggered) {
            home.performCare(beast, PlayerData.CareAction.PET);
            return;
        }
        if (home.mode == HomeScreen.Mode.PLAY) {
            // The hop plays only when performCare reports success and the portrait has no running
            // actions, so fast taps do not stack moves. It rises 10 over 0.08s, then falls 10 over
            // 0.13s, ending where it started.
            if (home.performCare(beast, PlayerData.CareAction.PLAY) && home.portrait != null && !home.portrait.hasActions())
                home.portrait.addAction(Actions.sequence(Actions.moveBy(0, 10, 0.08f), Actions.moveBy(0, -10, 0.13f)));
        } else if (home.mode == HomeScreen.Mode.REST) {
            // Waking switches to PET mode, hides the sleep overlay, resets the portrait, clears
            // the sleep state and refreshes the pet before showing the message.
            home.mode = HomeScreen.Mode.PET;
            if (home.sleepOverlay != null) home.sleepOverlay.setVisible(false);
            if (home.portrait != null) { home.portrait.setAnimated(false); home.portrait.setMood(BeastPortrait.Mood.HAPPY); }
            home.clearSleep(); home.refreshPet(beast);
            home.showMessage(Strings.format("meta.home.woke", beast.displayName), 2f);
        } else if (home.mode == HomeScreen.Mode.FEED) {
            home.showMessage(Strings.format("meta.home.feed_hint", beast.displayName), 1.8f);
        }
    }
}
