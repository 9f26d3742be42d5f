package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.ui.BaseScreen;

/**
 * A screen with a text field whose edits {@link TextFieldKeyListener} mode 0 reports. Only that
 * listener names it; no screen extends it.
 */
public abstract class TextEditScreen extends BaseScreen {

    public TextEditScreen(BeastsGame game) { super(game); }

    /** Called for each key typed into the screen's text field. */
    public abstract void onTextEdited();
}
