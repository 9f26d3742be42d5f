/*
 * Click listener for a swap button that sends a SWAP battle command carrying the stored index.
 */
package app.screens;

import at.solmerel.bytebeasts.multiplayer.BattleCommand;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Clicks on a disabled button do nothing. Otherwise the confirmation is dismissed before the
 * command is sent.
 */
public final class SwapClickListener extends ClickListener { public final BattleScreen screen; public final TextButton button; public final int index; public SwapClickListener(BattleScreen s,TextButton b,int i){screen=s;button=b;index=i;} @Override public final void clicked(InputEvent e,float x,float y) { if(button.isDisabled()) return; screen.dismissConfirm(); BattleScreen.sendCommand(screen,BattleCommand.Type.SWAP,index); } }
