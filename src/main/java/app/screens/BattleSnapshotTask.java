package app.screens;

import at.solmerel.bytebeasts.multiplayer.BattleSnapshot;

/**
 * Carries one snapshot to the battle screen. The kind only chooses between the regular apply and
 * the final apply, as noted in run.
 */
public final class BattleSnapshotTask implements Runnable {
    public final int kind;
    public final BattleScreen2 battle;
    public final BattleSnapshot snapshot;

    public BattleSnapshotTask(BattleScreen2 battle, BattleSnapshot snapshot, int kind) {
        this.kind = kind;
        this.battle = battle;
        this.snapshot = snapshot;
    }

    @Override
    public final void run() {
        // kinds 0-3 apply the snapshot, any other kind takes the final path
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                battle.applySnapshot(snapshot);
                return;
            default:
                battle.applyFinalSnapshot(snapshot);
                return;
        }
    }
}
