/*
 * Replaces a label's text with four question marks joined by arrows, run as a delayed action after
 * the sigil code has been shown.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

// Hides the sigil code behind question marks.
public final class HiddenSigilTask implements Runnable {
    public final int mode; public final Label label;
    public HiddenSigilTask(Label label, int mode){ this.label=label; this.mode=mode; }
    @Override public final void run(){ label.setText("?  →  ?  →  ?  →  ?"); }
}
