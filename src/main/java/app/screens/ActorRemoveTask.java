/*
 * Removes one move effect actor from the battle screen's effectViews list and from its stage.
 * BattleHitTask runs it as the last step of the effect's action sequence.
 */
package app.screens;

import at.solmerel.bytebeasts.ui.MoveEffectActor;

public final class ActorRemoveTask implements Runnable {
    public final int kind;
    public final BattleScreen battle;
    public final MoveEffectActor actor;

    public ActorRemoveTask(BattleScreen battle, MoveEffectActor actor, int kind) {
        this.kind = kind;
        this.battle = battle;
        this.actor = actor;
    }

    @Override
    public final void run() {
        battle.effectViews.remove(actor);
        actor.remove();
    }
}
