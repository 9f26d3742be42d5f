package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.ui.BaseScreen;

/**
 * A screen with a text field whose edits {@link TextFieldKeyListener} mode 0 reports. Only that
 * listener names it; no screen of the first commit is one.
 */
public abstract class BeastPanel extends BaseScreen {

    public BeastPanel(BeastsGame game) { super(game); }

    /** Called for each key typed into the panel's text field. */
    public abstract void onTextEdited();
}
