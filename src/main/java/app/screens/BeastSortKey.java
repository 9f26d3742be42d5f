/*
 * Maps an egg or beast to an integer sort key, with kind choosing the rule and ctx holding the
 * data it reads.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Egg;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResearchProgress;

import java.util.function.ToIntFunction;

/**
 * Kind 0 ranks eggs hatchable 0, unlocked 1, otherwise 2. Kind 1 uses the binds needed. Any other
 * kind uses research percent. Mismatched value or ctx types make the casts throw.
 */
public final class BeastSortKey implements ToIntFunction { public final int kind; public final Object ctx; public BeastSortKey(int kind,Object ctx){this.kind=kind;this.ctx=ctx;} @Override public final int applyAsInt(Object value){ switch(kind){ case 0 -> {Egg egg=(Egg)value;PlayerData data=(PlayerData)ctx;return data.seedHatchable(egg)?0:data.isSeedUnlocked(egg)?1:2;} case 1 -> {Egg egg=(Egg)value;PlayerData data=(PlayerData)ctx;return data.bindsNeededForSeed(egg);} default -> {Beast beast=(Beast)value;return ResearchProgress.percent(((BeastCollectionScreen)ctx).game.playerData,beast);} } } }
