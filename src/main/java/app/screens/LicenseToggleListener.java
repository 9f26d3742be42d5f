/*
 * Flips one credits card's license text between hidden and shown on each click, using the label's
 * visibility as the only state. Opening gives the cell its preferred height and 6 units of top
 * padding, and the toggle shows the hide text. Closing sets both back to zero and shows the show
 * text.
 */
package app.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import text.Strings;

/** Klappt die eingebettete Lizenz eines Credits-Eintrags auf. */
public final class LicenseToggleListener extends ClickListener {
    private final Label body;
    private final Cell<?> cell;
    private final Label toggleLabel;
    private final Table table;

    public LicenseToggleListener(Label body, Cell<?> cell, Label toggleLabel, Table table) {
        this.body = body;
        this.cell = cell;
        this.toggleLabel = toggleLabel;
        this.table = table;
    }

    @Override
    public void clicked(InputEvent inputEvent, float x, float y) {
        boolean open = !body.isVisible();
        body.setVisible(open);
        cell.height(open ? Value.prefHeight : Value.zero)
            .padTop(open ? 6f : 0f);
        toggleLabel.setText(Strings.get(open ? "meta.credits.hide_license" : "meta.credits.show_license"));
        // invalidateHierarchy makes the card and its ancestors, including the scroll pane, lay out
        // again so the new cell height takes effect.
        table.invalidateHierarchy();
    }
}
