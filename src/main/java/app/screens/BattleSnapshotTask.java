package app.screens;

import at.solmerel.bytebeasts.multiplayer.BattleSnapshot;

/**
 * Carries one snapshot to the battle screen. Kinds 0-3 render it once an event animation is over;
 * any other kind shows the result.
 */
public final class BattleSnapshotTask implements Runnable {
    public final int kind;
    public final BattleScreen battle;
    public final BattleSnapshot snapshot;

    public BattleSnapshotTask(BattleScreen battle, BattleSnapshot snapshot, int kind) {
        this.kind = kind;
        this.battle = battle;
        this.snapshot = snapshot;
    }

    @Override
    public final void run() {
        // kinds 0-3 render the snapshot (which also ends the animation), any other kind shows the
        // result
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                battle.renderState(snapshot);
                return;
            default:
                battle.showResult(snapshot);
                return;
        }
    }
}
