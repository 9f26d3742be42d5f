/*
 * Builds the help screen as a top panel with a navigation header above a scroll pane of nine
 * numbered cards. The header's back action is a ScreenActionRunnable with code 4. Card text comes
 * from localized keys, and the loop bound, not the strings table, fixes how many cards appear.
 */
package app.screens;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;

import app.context.BeastsGame;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import text.Strings;

public final class HelpScreen extends BaseScreen {
    public HelpScreen(BeastsGame game) { super(game); }

    @Override public final void build() {
        Skin s = skin;
        Table root = new Table(s);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(10f);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader(Strings.get("meta.help.eyebrow"),
            Strings.get("meta.help.title"), 1.04f, s,
            new ScreenActionRunnable(game, 4))).growX().row();

        Table content = new Table(s);
        content.top();
        // Keys run from meta.help.1 to meta.help.9, and each index needs both a .title and a .body
        // entry.
        for (int i = 1; i <= 9; i++) {
            String n = String.valueOf(i);
            String title = Strings.get("meta.help." + i + ".title");
            String body = Strings.get("meta.help." + i + ".body");
            Table card = UiStyles.cardTable(s);
            card.pad(11f);
            Label index = new Label(n, s, "bb-accent-text");
            index.setFontScale(1.05f);
            Table text = new Table(s);
            Label head = new Label(title, s, "bb-body");
            head.setFontScale(0.9f);
            Label copy = UiStyles.mutedLabel(s, body);
            copy.setWrap(true);
            copy.setFontScale(0.76f);
            head.setWrap(true);
            text.add(head).width(274f).left().row();
            text.add(copy).width(274f).left().padTop(3f).row();
            // Row widths fit the 358 column: 30 for the index, 8 for the gap and 274 for the text
            // make 312, and 11 padding on each side gives 334.
            card.add(index).width(30f).top().padRight(8f);
            card.add(text).width(274f).left();
            content.add(card).width(358f).padBottom(7f).row();
        }
        // The scroll pane takes all the height left below the header.
        root.add(UiStyles.wrapScrollPane(content, s)).width(358f).growY().padTop(8f).row();
    }
}
