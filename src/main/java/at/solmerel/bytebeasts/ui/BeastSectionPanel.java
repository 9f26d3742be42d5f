/*
 * Builds a fresh one-row bar with one tab per section, each showing an icon and an upper-cased
 * localized label, styled as selected or not by comparison with current. Only non-current tabs get
 * a click listener, which passes the section's op to a ScreenActionRunnable through
 * game.runOnceOnMainThread; tapping the current tab does nothing. No state is kept between calls.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import app.context.BeastsGame;
import text.Strings;

/**
 * The bottom section bar (69 px) of the Hunt, Roster and Inventory screens. The current section is
 * highlighted; the others switch screens: HUNT opens the level select (op 10), BEASTS the roster
 * (op 0), PACK the inventory (op 8).
 */
public final class BeastSectionPanel {

    /**
     * Declaration order sets the left-to-right tab order, because create walks values().
     */
    public enum BeastSection {
        HUNT("meta.section.hunt", "signals", 10),
        BEASTS("meta.section.beasts", "group", 0),
        PACK("meta.section.pack", "archive", 8);

        public final String labelKey;
        public final String icon;
        public final int op;

        BeastSection(String labelKey, String icon, int op) {
            this.labelKey = labelKey;
            this.icon = icon;
            this.op = op;
        }
    }

    private BeastSectionPanel() {
    }

    /**
     * A null current matches no section, so every tab is drawn unselected and clickable.
     */
    public static Actor create(Skin skin, BeastsGame game, BeastSection current) {
        Table bar = new Table(skin);
        bar.setBackground("bb-panel");
        bar.pad(6f, 10f, 7f, 10f);
        for (BeastSection section : BeastSection.values()) {
            boolean selected = section == current;
            Table tab = new Table(skin);
            tab.setBackground(selected ? "bb-nav-on" : "bb-nav-off");
            tab.setTouchable(Touchable.enabled);
            Image icon = UiStyles.iconImage(selected ? UiStyles.HIGHLIGHT : UiStyles.TEXT_MUTED, skin, section.icon);
            // When iconImage returns null the tab shows its label alone.
            if (icon != null) tab.add(icon).size(20f, 20f).padRight(6f);
            Label label = new Label(Strings.upper(Strings.get(section.labelKey)), skin, selected ? "bb-accent-text" : "bb-muted");
            label.setFontScale(0.72f);
            label.setAlignment(Align.center);
            tab.add(label);
            if (!selected) {
                final int op = section.op;
                tab.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // The runnable is handed to runOnceOnMainThread instead of being run
                        // inside the click handler.
                        game.runOnceOnMainThread(new ScreenActionRunnable(game, op));
                    }
                });
            }
            // grow with uniformX gives all three tabs equal width across the bar, with 3 px gaps
            // on either side.
            bar.add(tab).grow().uniformX().pad(0f, 3f, 0f, 3f);
        }
        return bar;
    }
}
