/*
 * Builds a scrollable credits page. build stacks a navigation header above a scroll pane whose
 * inner table holds an intro, one card per third-party asset and a closing thanks line. Each card
 * comes from addCreditEntry, which reads an optional license file from internal assets. When that
 * file exists, it appends a hidden license body and a toggle label. Opening and closing is left to
 * LicenseToggleListener, which gets the body label, its table cell, the toggle label and the card.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.Strings;

/**
 * Credits-Screen: listet Drittmaterialien mit Lizenz-Zeile und Beschreibung. Liegt ein
 * Lizenztext als Datei vor, laesst er sich im Eintrag auf- und zuklappen.
 */
public final class CreditsScreen extends BaseScreen {
    /** Fuegt eine Eintrag-Karte ein: Name, Lizenz-Zeile, Beschreibung, optional einklappbare Lizenz. */
    public final void addCreditEntry(Table box, String name, String license, String description, String licensePath) {
        Table card = UiStyles.cardTable(skin);
        card.pad(11f);
        Label nameLabel = new Label(name, skin, "bb-body");
        nameLabel.setFontScale(0.8f);
        nameLabel.setWrap(true);
        card.add(nameLabel).growX().left().row();
        Label licenseLabel = new Label(license, skin, "bb-accent-text");
        licenseLabel.setFontScale(0.66f);
        card.add(licenseLabel).left().padTop(2f).row();
        Label descriptionLabel = UiStyles.mutedLabel(skin, description);
        descriptionLabel.setWrap(true);
        descriptionLabel.setFontScale(0.7f);
        card.add(descriptionLabel).growX().left().padTop(3f).row();
        // licenseText stays null when no path is given, the file does not exist or reading throws.
        // Any of these cases leaves the card without a toggle or body.
        String licenseText = null;
        if (licensePath != null) {
            try {
                FileHandle file = Gdx.files.internal(licensePath);
                if (file.exists()) {
                    // The file is read as UTF-8 and trimmed, so leading or trailing blank lines do
                    // not add empty rows to the expanded label.
                    licenseText = file.readString("UTF-8").trim();
                }
            } catch (Exception ignored) {
            }
        }
        if (licenseText != null) {
            Label toggle = new Label(Strings.get("meta.credits.show_license"), skin, "bb-accent-text");
            toggle.setFontScale(0.66f);
            card.add(toggle).left().padTop(6f).row();
            Label licenseBody = UiStyles.mutedLabel(skin, licenseText);
            licenseBody.setWrap(true);
            licenseBody.setFontScale(0.56f);
            // The body starts collapsed: hidden here, then given a cell height of 0 and no top
            // padding so it takes no room. LicenseToggleListener relies on this start, since it
            // reads open or closed from the label's visibility alone.
            licenseBody.setVisible(false);
            Cell<?> bodyCell = card.add(licenseBody).growX().left().padTop(0f).height(0f);
            card.row();
            // The listener sits on the whole card, not on the toggle label, so a tap anywhere on
            // the card flips the license. Enabling touch makes the card itself a hit target for
            // that listener.
            card.setTouchable(Touchable.enabled);
            card.addListener(new LicenseToggleListener(licenseBody, bodyCell, toggle, card));
        }
        AlphanumericFieldFilter.addGrowX(box, card, 7f);
    }

    public CreditsScreen(BeastsGame game) {
        super(game);
    }

    @Override
    public final void build() {
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(12f);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader(Strings.get("meta.perm.eyebrow"), Strings.get("meta.credits.title"),
            1.06f, skin, new ScreenActionRunnable(game, 4))).growX().row();

        // top() keeps the rows anchored at the top when the content is shorter than the scroll
        // area.
        Table box = new Table(skin);
        box.top();
        Label intro = UiStyles.mutedLabel(skin, Strings.get("meta.credits.intro"));
        intro.setWrap(true);
        intro.setFontScale(0.76f);
        box.add(intro).growX().left().padTop(10f).padBottom(4f).row();

        // Cards appear in call order. Each call passes a display name, a license line, a localized
        // description and a license file path. A null path gives a card with no toggle.
        addCreditEntry(box, "libGDX", "Apache License 2.0",
            Strings.get("meta.credits.libgdx"), "licenses/LIBGDX_APACHE_2.0.txt");
        addCreditEntry(box, "Inter", "SIL Open Font License 1.1",
            Strings.get("meta.credits.font"), "licenses/INTER_OFL.txt");
        addCreditEntry(box, "Chakra Petch", "SIL Open Font License 1.1",
            Strings.get("meta.credits.font_display"), "licenses/CHAKRA_PETCH_OFL.txt");
        addCreditEntry(box, "Example Artist A \u00b7 16x16 RPG Fantasy Monsters",
            Strings.get("meta.credits.licensed"), Strings.get("meta.credits.monsters"), null);
        addCreditEntry(box, "Example Artist B \u00b7 Pixel Magic Effects", "CC0 1.0",
            Strings.get("meta.credits.portals"), "licenses/EXAMPLE_ARTIST_B_CC0.txt");
        addCreditEntry(box, "Example Artist C \u00b7 16x16 RPG Asset Pack",
            Strings.get("meta.credits.licensed"), Strings.get("meta.credits.items"), null);
        addCreditEntry(box, "Example Artist D \u00b7 Sci-fi UI pack",
            Strings.get("meta.credits.licensed"), Strings.get("meta.credits.icons"), null);
        addCreditEntry(box, "Example Artist E \u00b7 HYPER: HUD & UI Kit",
            Strings.get("meta.credits.licensed"), Strings.get("meta.credits.hud"), null);
        addCreditEntry(box, "Example Artist F \u00b7 Magic VFX Pack 1",
            Strings.get("meta.credits.licensed"), Strings.get("meta.credits.vfx"), null);
        // The thanks line is added after every card, so it stays last in the scrolling list.
        Label thanks = UiStyles.mutedLabel(skin, Strings.get("meta.credits.thanks"));
        thanks.setWrap(true);
        thanks.setFontScale(0.74f);
        box.add(thanks).growX().left().padTop(12f).padBottom(12f).row();
        // grow() lets the scroll pane fill all of the root below the header.
        root.add(UiStyles.wrapScrollPane(box, skin)).grow().padTop(4f).row();
    }
}
