package app.screens;

import at.solmerel.bytebeasts.multiplayer.BattleSnapshot;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Mode 0 shows the result of the current snapshot, mode 1 leaves the battle, and any other value
 * dismisses the confirm.
 */
public final class BattleButtonListener extends ClickListener {
    public final int mode; public final BattleScreen screen;
    public BattleButtonListener(BattleScreen s,int mode){ this.screen=s; this.mode=mode; }
    @Override public void clicked(InputEvent e,float x,float y){
        switch(mode){
            // Read once, so the null check and the result see the same snapshot.
            case 0 -> { BattleSnapshot snapshot = screen.currentSnapshot; if(snapshot != null) screen.showResult(snapshot); }
            case 1 -> screen.leaveBattle();
            default -> screen.dismissConfirm();
        }
    }
}
