/*
 * Runs one move tile of the multiplayer battle, where a short tap sends the move and a long press
 * opens a detail card for it. touchDown stores the press time in the one-element array it shares
 * with clicked, and clicked compares it with the release time to choose between the two. A tap
 * sends a USE_MOVE command carrying the tile's index through BattleScreen. A press held longer
 * builds a card on the dim layer from BattleScreen.createDim, listing the move's type, role,
 * power, stamina cost and matchup against the opponent, its field boost, and its status chance
 * under the current weather.
 */
package app.screens;

import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.battle.ProcessClassRules;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.multiplayer.BattleCommand;
import at.solmerel.bytebeasts.ui.TypeEffectiveness;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.Locale;

import text.KeyBuilder;
import text.Strings;

/**
 * A release under 430 ms after touchDown counts as a tap and sends the move, but only while the
 * tile is enabled; the listener itself checks this. Any longer hold shows the card even on a
 * disabled tile. The field line gives a boost percent only when the field power modifier is above
 * 1.05, so 1.2 reads as 20 and 1.04 reads as neutral. The status chance adds the field status
 * modifier, the move's own chance and the process-class bonus (none when self is null), then caps
 * the sum at 0.95. The status lines appear only for a non-blank status with a chance above zero,
 * and the extra effect text only when its lookup is not empty. Back closes the card through
 * BattleButtonListener kind 2.
 */
public final class MultiplayerMoveDetailListener extends ClickListener { public final BattleScreen screen; public final long[] touchTime; public final MoveDefinition move; public final Beast self; public final Beast opponent; public final String weather; public final Button button; public final int moveIndex; public MultiplayerMoveDetailListener(BattleScreen s, long[] tt, MoveDefinition m, Beast sel, Beast opp, String weather, Button b, int moveIndex) { screen=s;touchTime=tt;move=m;self=sel;opponent=opp;this.weather=weather;button=b;this.moveIndex=moveIndex; } @Override public final void clicked(InputEvent e,float x,float y) { long held=System.currentTimeMillis()-touchTime[0]; if(held<430){ if(!button.isDisabled()) BattleScreen.sendCommand(screen,BattleCommand.Type.USE_MOVE,moveIndex); return;} Table dim=screen.createDim(); MoveDefinition def=move; Table card=UiStyles.cardTable(screen.skin); Label type=UiStyles.titleLabel(screen.skin,KeyBuilder.label("type.",def.type)+" · "+KeyBuilder.label("role.",def.role.name())); type.setAlignment(Align.center); card.add(type).growX().center().row(); Label title=UiStyles.displayLabel(screen.skin,Strings.upper(def.displayName())); title.setAlignment(Align.center); title.setFontScale(1.04f); title.setWrap(true); card.add(title).growX().center().padTop(3).row(); String matchup=BattleScreen.effectivenessLabel(TypeEffectiveness.getEffectiveness(self,def,opponent)); Table stats=new Table(screen.skin); stats.add(UiStyles.chip(Strings.format("mp.battle.pwr",def.power),screen.skin,false)).padRight(4); stats.add(UiStyles.chip(Strings.format("mp.battle.sp_cost",def.staminaCost),screen.skin,false)).padRight(4); stats.add(UiStyles.chip(Strings.upper(Strings.get(matchup)),screen.skin,"mp.battle.super_effective".equals(matchup))); card.add(stats).growX().center().padTop(8).row(); Label desc=UiStyles.mutedLabel(screen.skin,def.displayDescription()==null?"":def.displayDescription()); desc.setWrap(true); desc.setAlignment(Align.center); desc.setFontScale(0.76f); card.add(desc).width(286).center().padTop(9).row(); float effectMul=BattleRules.fieldPowerModifier(def,weather); float effectPct=Math.min(0.95f,BattleRules.fieldStatusModifier(def,weather)+def.statusChance+(self==null?0f:ProcessClassRules.statusBonus(self,def))); StringBuilder detail=new StringBuilder(); detail.append(Strings.get("mp.battle.detail.power")).append("  ").append(def.power).append('\n'); detail.append(Strings.get("mp.battle.detail.cost")).append("  ").append(def.staminaCost).append('\n'); detail.append(Strings.get("mp.battle.detail.role")).append("  ").append(KeyBuilder.label("role.",def.role.name())).append('\n'); detail.append(Strings.get("mp.battle.detail.matchup")).append("  ").append(Strings.get(BattleScreen.effectivenessLabel(TypeEffectiveness.getEffectiveness(self,def,opponent)))).append('\n'); detail.append(Strings.get("mp.battle.detail.field")).append("  ").append(effectMul>1.05f?Strings.format("mp.battle.detail.field_boost",Math.round((effectMul-1f)*100f)):Strings.get("mp.battle.detail.field_neutral")); if(def.status!=null&&!def.status.isBlank()&&effectPct>0){ detail.append('\n').append(Strings.get("mp.battle.detail.status")).append("  ").append(Strings.format("mp.battle.detail.status_chance",KeyBuilder.label("status.",def.status),Math.round(effectPct*100))); String statusInfo=Strings.get("mp.status_effect."+def.status.toLowerCase(Locale.ROOT),""); if(!statusInfo.isEmpty()) detail.append('\n').append(statusInfo); } Label detailLabel=new Label(detail.toString(),screen.skin,"bb-body"); detailLabel.setFontScale(0.76f); detailLabel.setWrap(true); detailLabel.setAlignment(Align.left); card.add(detailLabel).width(286).left().padTop(10).row(); TextButton back=UiStyles.primaryButton(screen.skin,Strings.upper(Strings.get("mp.battle.back_to_battle"))); back.addListener(new BattleButtonListener(screen,2)); UiStyles.fitButtonLabel(back,302); card.add(back).growX().height(48).padTop(12).row(); dim.add(card).width(330).center(); } @Override public final boolean touchDown(InputEvent e,float x,float y,int p,int b) { touchTime[0]=System.currentTimeMillis(); return super.touchDown(e,x,y,p,b);} }
