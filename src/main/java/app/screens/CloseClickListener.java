/*
 * Click listener that dismisses the battle screen's confirmation.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Reacts to every click, at any position.
 */
public final class CloseClickListener extends ClickListener { public final BattleScreen screen; public CloseClickListener(BattleScreen s) { screen = s; } @Override public final void clicked(InputEvent e,float x,float y) { screen.dismissConfirm(); } }
