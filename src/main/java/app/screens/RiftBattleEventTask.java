/*
 * Performs one scheduled step of a rift battle, with step choosing the action. The steps are the
 * start cue, ending the intro, escaping, a speed callout, a guard float text, or by default
 * announcing the engine's current major phase.
 */
package app.screens;

import at.solmerel.bytebeasts.ui.AudioCues.AudioCue;
import at.solmerel.bytebeasts.ui.UiStyles;

import app.context.BeastsGame;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import text.Strings;

public final class RiftBattleEventTask implements Runnable {
	public final RiftBattleScreen battle; public final int step;
	public RiftBattleEventTask(RiftBattleScreen battle,int step) { this.battle=battle; this.step=step; }
	@Override public final void run() {
		switch(step) {
	// Sound and vibration each follow the player's own setting.
	case 0 -> { BeastsGame game = battle.game; game.audio.playCue(AudioCue.BATTLE_START,game.playerData.soundEnabled); if(game.playerData.vibrationEnabled) game.worldService.platform().pulse(20,.3f); }
	// introPending is cleared before refreshButtons runs, so the buttons are rebuilt with the
	// intro over. Major rifts get their own start message.
	case 1 -> { battle.introPending = false; battle.logLabel.setText(battle.rift.isMajorRift()?Strings.format("battle.ui.log_start_major",Math.round(18f)):Strings.format("battle.ui.log_start",Math.round(45f))); battle.refreshButtons(); }
	case 2 -> { battle.escapeBattle(); }
	// Names the wild beast in an amber popup shown for 0.8 seconds.
	case 3 -> battle.showCenterPopup(Strings.format("battle.ui.callout_faster",battle.wildBeast.displayName),UiStyles.AMBER,.8f);
	case 4 -> { battle.showFloatingText(battle.playerPortrait,Strings.get("battle.ui.float_guard"),UiStyles.HIGHLIGHT,.8f,44); }
	// Unless reduced motion is on, the wild portrait pulses: it scales to 1.22 and fades out over
	// 0.14s, then returns over 0.20s. wildHp takes the engine's value before updateWildHp gets it.
	default -> { battle.logLabel.setText(Strings.format("battle.msg.phase",battle.engine.majorPhase(),battle.engine.majorPhaseCount())); battle.showCenterPopup(Strings.format("battle.ui.callout_phase",battle.engine.majorPhase(),battle.engine.majorPhaseCount()),UiStyles.AMBER,1); BeastsGame game = battle.game; game.audio.playCueAdjusted(AudioCue.RIFT_OPEN,game.playerData.soundEnabled,.8f,0f); if(game.playerData.vibrationEnabled) game.worldService.platform().pulse(72,.82f); if(!battle.isReduceMotion()) battle.wildPortrait.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(1.22f,1.22f,.14f),Actions.fadeOut(.14f)),Actions.parallel(Actions.scaleTo(1f,1f,.20f),Actions.fadeIn(.20f)))); battle.updateWildHp(battle.wildHp=battle.engine.wildHp()); }
		}
	}
}
