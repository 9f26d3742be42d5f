/*
 * Builds menu widgets. makeCard lays out one card Table with an optional icon, a column holding
 * the title and a wrapped subtitle, an optional count badge and a chevron, and makes the whole
 * card pass onTap to the game's runOnceOnMainThread when clicked. addCaption appends a scaled
 * title label to a root table as its own row.
 */
package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.context.BeastsGame;

import text.Strings;

/** Builders for tappable menu cards and section captions. */
public final class CardWidgets {

    public static Table makeCard(String title, String subtitle, String iconKey, int count, Skin skin, BeastsGame game, Runnable onTap) {
        Table card = UiStyles.cardTable(skin);
        card.setBackground("bb-card-2");
        card.pad(10);

        Image icon = UiStyles.iconImage(UiStyles.HIGHLIGHT, skin, iconKey);
        // When iconImage yields null the icon cell is skipped, so the text column becomes the
        // first cell.
        if (icon != null) {
            card.add(icon).size(26, 26).padRight(10);
        }

        Table text = new Table(skin);
        Label titleLabel = new Label(Strings.upper(title), skin, "bb-body");
        titleLabel.setFontScale(0.84f);
        UiStyles.fitLabelWidth(titleLabel, 190f, 0.6f);
        Label subtitleLabel = UiStyles.mutedLabel(skin, subtitle);
        subtitleLabel.setFontScale(0.74f);
        subtitleLabel.setWrap(true);
        text.add(titleLabel).growX().left().row();
        // The fixed 200 width gives the wrapping subtitle a width to wrap at.
        text.add(subtitleLabel).width(200f).left().padTop(2).row();
        card.add(text).growX().left();

        // A count of zero or less shows no badge, and counts above 9 are capped in text: 12 shows
        // "9+", 7 shows "7".
        if (count > 0) {
            card.add(UiStyles.badge(skin, count > 9 ? "9+" : String.valueOf(count))).height(18).padRight(6);
        }
        Label chevron = new Label("\u203A", skin, "bb-accent-text");
        chevron.setFontScale(1.24f);
        card.add(chevron).width(18).right();

        // A Table takes touches only on its children; the whole card is the tap target.
        card.setTouchable(Touchable.enabled);
        card.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // onTap is not run inside the click handler; it is passed to runOnceOnMainThread.
                game.runOnceOnMainThread(onTap);
            }
        });
        return card;
    }

    public static void addCaption(Table root, Skin skin, String text) {
        Label caption = UiStyles.titleLabel(skin, text);
        caption.setFontScale(0.76f);
        // row() ends the caption's row, so the next cell added to root starts below it.
        root.add(caption).growX().left().padTop(7).padBottom(5).row();
    }

}
