/*
 * Builds the settings page as a scrollable column of cards and wires each control either to a
 * player data flag or to a listener that queues game work. build() reads the current playerData
 * and platform state each time it runs. A toggle click writes its flag, saves, clears the stage
 * and calls build() again, so build must work when called repeatedly and the scroll field always
 * refers to the newest pane. Language, privacy, credits, permission, debug and reset buttons hand
 * their work to separate listener classes, several of which queue codes through
 * runOnceOnMainThread.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Settings: language, feel toggles, permissions, about, diagnostics and data reset. */
public final class SettingsScreen extends BaseScreen {

    /**
     * Null until the first build and replaced by every later build; a toggle click reads the
     * offset from the old pane and restores it on the new one.
     */
    public ScrollPane scroll;

    public SettingsScreen(BeastsGame game) {
        super(game);
    }

    @Override
    public final void build() {
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10, 16, 16).padBottom(14);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader("ByteBeasts", Strings.get("meta.settings.title"), 1.2f, skin, new ScreenActionRunnable(game, 4))).growX().row();

        Table content = new Table(skin);
        content.top();
        content.add(sectionHeader(Strings.get("meta.settings.language"), "profile")).growX().left().padTop(14).row();
        Table languageCard = UiStyles.cardTable(skin);
        Label languageHint = UiStyles.mutedLabel(skin, Strings.get("meta.settings.language.sub"));
        languageHint.setWrap(true);
        languageHint.setFontScale(0.74f);
        languageCard.add(languageHint).growX().left().colspan(3).row();
        // A null language counts as "system", so the system button is drawn as selected until a
        // tag is stored.
        String activeLanguage = game.playerData.language == null ? "system" : game.playerData.language;
        Table choices = new Table(skin);
        // uniformX gives the three buttons equal widths, and the uneven paddings make each gap
        // between neighbours total 6: 4 plus 2, then 2 plus 4.
        choices.add(languageButton("system", Strings.get("meta.settings.language.system"), activeLanguage)).growX().uniformX().height(48).padRight(4);
        choices.add(languageButton("en", "English", activeLanguage)).growX().uniformX().height(48).padLeft(2).padRight(2);
        choices.add(languageButton("de", "Deutsch", activeLanguage)).growX().uniformX().height(48).padLeft(4);
        languageCard.add(choices).growX().padTop(10).row();
        content.add(languageCard).growX().padTop(8).row();

        content.add(sectionHeader(Strings.get("meta.settings.feel"), "gear")).growX().left().padTop(18).row();
        // Each toggle gets a getter and setter over one playerData flag, so toggleRow stays
        // generic; its listener saves playerData after every change.
        content.add(toggleRow(Strings.get("meta.settings.vibration"), Strings.get("meta.settings.vibration.sub"),
                () -> game.playerData.vibrationEnabled, b -> game.playerData.vibrationEnabled = b)).growX().padTop(8).row();
        content.add(toggleRow(Strings.get("meta.settings.sound"), Strings.get("meta.settings.sound.sub"),
                () -> game.playerData.soundEnabled, b -> game.playerData.soundEnabled = b)).growX().padTop(8).row();
        content.add(toggleRow(Strings.get("meta.settings.motion"), Strings.get("meta.settings.motion.sub"),
                () -> game.playerData.reduceMotion, b -> game.playerData.reduceMotion = b)).growX().padTop(8).row();
        content.add(toggleRow(Strings.get("meta.settings.battery"), Strings.get("meta.settings.battery.sub"),
                () -> game.playerData.batterySaver, b -> game.playerData.batterySaver = b)).growX().padTop(8).row();

        content.add(sectionHeader(Strings.get("meta.settings.access"), "signals")).growX().left().padTop(18).row();
        Table permissions = UiStyles.cardTable(skin);
        // Permission states are read while the page is built, so the labels only change when build
        // runs again.
        permissionRow(permissions, Strings.get("meta.perm.location"), game.worldService.platform().hasLocationPermission());
        permissionRow(permissions, Strings.get("meta.perm.motion"), game.worldService.platform().hasStepPermission());
        // The camera row appears only on platforms that support the rift camera; elsewhere the
        // card holds the location and motion rows alone.
        if (game.worldService.platform().supportsRiftCamera()) {
            permissionRow(permissions, Strings.get("meta.perm.camera"), game.worldService.platform().hasCameraPermission());
        }
        TextButton permissionSettings = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.settings.permissions")));
        permissionSettings.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(permissionSettings, 300);
        // PermissionSettingsListener queues screen action 15, the permissions screen.
        permissionSettings.addListener(new PermissionSettingsListener(this));
        // colspan(2) matches the two cells each permissionRow adds, so the button spans the full
        // card width.
        permissions.add(permissionSettings).growX().height(48).padTop(10).colspan(2).row();
        content.add(permissions).growX().padTop(8).row();

        content.add(sectionHeader(Strings.get("meta.settings.about"), "info")).growX().left().padTop(18).row();
        Table about = UiStyles.cardTable(skin);
        TextButton privacy = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.settings.privacy")));
        privacy.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(privacy, 300);
        privacy.addListener(new PrivacyResetClickListener(this, 0));
        about.add(privacy).growX().height(48).row();
        TextButton credits = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.settings.credits")));
        credits.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(credits, 300);
        credits.addListener(new CreditsClickListener(this));
        about.add(credits).growX().height(48).padTop(8).row();
        // The version label fills the format string with whatever appVersion returns from the
        // platform.
        Label version = UiStyles.mutedLabel(skin, Strings.format("meta.settings.version", game.worldService.platform().appVersion()));
        version.setFontScale(0.72f);
        about.add(version).left().padTop(10).row();
        content.add(about).growX().padTop(8).row();

        content.add(sectionHeader(Strings.get("meta.settings.diagnostics"), "info")).growX().left().padTop(18).row();
        Table diagnostics = UiStyles.softCard(skin);
        // Each diagnostic value comes straight from the platform; diagnosticRow shows a null value
        // as empty text.
        diagnosticRow(diagnostics,
                Strings.get("meta.perm.location"),
                game.worldService.platform().getSourceLabel());
        diagnosticRow(diagnostics,
                Strings.get("meta.settings.diag.steps"),
                game.worldService.platform().getStepSourceLabel());
        diagnosticRow(diagnostics,
                Strings.get("meta.settings.diag.compass"),
                Strings.get(game.worldService.platform().hasCompass()
                        ? "meta.settings.diag.available"
                        : "meta.settings.diag.unavailable"));
        // The camera row has three possible texts: unavailable when the platform lacks rift camera
        // support, otherwise ready or permission depending on whether camera permission is
        // granted.
        diagnosticRow(diagnostics,
                Strings.get("meta.perm.camera"),
                game.worldService.platform().supportsRiftCamera()
                        ? Strings.get(game.worldService.platform().hasCameraPermission()
                        ? "meta.settings.diag.ready"
                        : "meta.settings.diag.permission")
                        : Strings.get("meta.settings.diag.unavailable"));
        content.add(diagnostics).growX().padTop(8).row();

        // The developer card is added only when the platform reports a debug build, and its texts
        // are fixed English strings, not looked up through Strings.
        if (game.worldService.platform().isDebugBuild()) {
            content.add(sectionHeader(Strings.get("meta.settings.developer"), "gear")).growX().left().padTop(18).row();
            Table developer = UiStyles.cardTable(skin);
            Label developerTitle = new Label("Debug sandbox", skin, "bb-body");
            developerTitle.setFontScale(0.88f);
            Label developerCopy = UiStyles.mutedLabel(skin,
                    "Debug builds only. Unlock content, max the companion, replay Rifts.");
            developerCopy.setWrap(true);
            developerCopy.setFontScale(0.76f);
            TextButton debug = UiStyles.primaryButton(skin, "OPEN DEBUG TOOLS");
            debug.getLabel().setFontScale(0.76f);
            debug.addListener(new DebugMenuListener(this));
            developer.add(developerTitle).growX().left().row();
            developer.add(developerCopy).growX().left().padTop(5).row();
            developer.add(debug).growX().height(50).padTop(10).row();
            content.add(developer).growX().padTop(8).row();
        }

        content.add(sectionHeader(Strings.get("meta.settings.danger"), "reload")).growX().left().padTop(18).row();
        Table danger = UiStyles.cardTable(skin);
        Label explanation = UiStyles.mutedLabel(skin, Strings.get("meta.settings.reset.sub"));
        explanation.setWrap(true);
        explanation.setFontScale(0.76f);
        danger.add(explanation).growX().left().row();
        TextButton reset = new TextButton(Strings.upper(Strings.get("meta.settings.reset")), skin, "bb-danger-button");
        reset.getLabel().setFontScale(0.86f);
        reset.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(reset, 300);
        // Kind 1 makes PrivacyResetClickListener open the two-step reset confirmation rather than
        // the privacy link.
        reset.addListener(new PrivacyResetClickListener(this, 1));
        danger.add(reset).growX().height(48).padTop(10).row();
        content.add(danger).growX().padTop(8).row();

        // An empty 14-high row leaves space below the last card at the end of the scroll.
        content.add(new Table(skin)).height(14).row();
        // scroll is assigned here, at the end of build, so each rebuild points it at the pane that
        // wraps the fresh content.
        scroll = UiStyles.wrapScrollPane(content, skin);
        root.add(scroll).grow().padTop(2).row();
    }

    /**
     * Draws the button in primary style when tag equals the active tag, otherwise in ghost style;
     * with active "de", only the Deutsch button is primary.
     */
    public final TextButton languageButton(String tag, String label, String active) {
        TextButton button = tag.equals(active) ? UiStyles.primaryButton(skin, label) : UiStyles.ghostButton(skin, label);
        button.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(button, 98);
        button.addListener(new LanguageListener(this, tag));
        return button;
    }

    /** Click listener of one language button; GameActionTask reads its screen. */
    public static final class LanguageListener extends ClickListener {
        public final SettingsScreen screen;
        public final String tag;

        public LanguageListener(SettingsScreen screen, String tag) {
            this.screen = screen;
            this.tag = tag;
        }

        /**
         * Compares the tag with the stored language, not with the displayed active tag: when
         * language is null, the "system" tag does not match, so that click still queues
         * GameActionTask code 13 with this listener and the tag.
         */
        @Override
        public void clicked(InputEvent e, float x, float y) {
            // nothing to do when the language is already selected
            if (tag.equals(screen.game.playerData.language)) return;
            // Here "this" is the listener, not the screen.
            screen.game.runOnceOnMainThread(new GameActionTask(this, tag, 13));
        }
    }

    /**
     * Lays out an optional icon, the title and a one-high rule that grows to fill the rest; when
     * iconImage returns null the title starts the row, and the rule ignores touches.
     */
    public final Table sectionHeader(String label, String iconKey) {
        Table row = new Table(skin);
        Image icon = UiStyles.iconImage(UiStyles.HIGHLIGHT, skin, iconKey);
        if (icon != null) row.add(icon).size(22, 22).padRight(8);
        Label title = UiStyles.titleLabel(skin, label);
        title.setFontScale(0.78f);
        row.add(title).left();
        Image rule = new Image(skin.newDrawable("white", UiStyles.BORDER));
        rule.setTouchable(Touchable.disabled);
        row.add(rule).growX().height(1).padLeft(10);
        return row;
    }

    /**
     * Adds a name cell and a state cell, then ends the row, which gives the caller's table two
     * columns; a granted permission shows allowed text in accent style, otherwise optional text in
     * muted style.
     */
    public final void permissionRow(Table table, String label, boolean granted) {
        Label name = new Label(label, skin, "bb-body");
        name.setFontScale(0.76f);
        Label state = new Label(Strings.upper(Strings.get(granted ? "meta.perm.allowed" : "meta.perm.optional")), skin, granted ? "bb-accent-text" : "bb-muted");
        state.setFontScale(0.7f);
        table.add(name).growX().left().padBottom(7);
        table.add(state).right().padBottom(7).row();
    }

    /**
     * Uses a fixed 96-wide name column and a growing detail column, both top-aligned, so wrapped
     * values of different lengths line up at their first line.
     */
    public final void diagnosticRow(Table table, String label, String value) {
        Label name = new Label(label, skin, "bb-accent-text");
        name.setFontScale(0.72f);
        name.setWrap(true);
        Label detail = new Label(value == null ? "" : value, skin, "bb-body");
        detail.setFontScale(0.72f);
        detail.setWrap(true);
        table.add(name).width(96).left().top().padBottom(9);
        table.add(detail).growX().left().top().padBottom(9).padLeft(6).row();
    }

    public final Table toggleRow(String title, String sub, Supplier<Boolean> get, Consumer<Boolean> set) {
        Table row = UiStyles.cardTable(skin);
        Table text = new Table(skin);
        Table actions = new Table(skin);
        Label primary = new Label(title, skin, "bb-body");
        primary.setFontScale(0.9f);
        Label secondary = UiStyles.mutedLabel(skin, sub);
        secondary.setWrap(true);
        secondary.setFontScale(0.76f);
        text.add(primary).growX().left().row();
        text.add(secondary).growX().left().padTop(5).row();
        // get is read here to choose the button's style and text, so the label shows the value at
        // build time; the rebuild after each click keeps it current.
        TextButton toggle = get.get()
                ? UiStyles.primaryButton(skin, Strings.get("meta.settings.on"))
                : UiStyles.ghostButton(skin, Strings.get("meta.settings.off"));
        toggle.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(toggle, 76);
        toggle.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                // Inverts the current value, so a flag reading true becomes false, and save()
                // stores it before the screen is rebuilt.
                set.accept(!get.get());
                game.playerData.save();
                // rebuild the screen and keep the scroll position
                float offset = scroll == null ? 0f : scroll.getScrollY();
                // Clearing drops every old actor, including the old scroll pane, before build adds
                // a new tree; without it the new root would be stacked on the old one.
                stage.clear();
                build();
                if (scroll != null) {
                    // act and layout give the new pane its sizes first; ScrollPane clamps
                    // setScrollY to its current maximum, so setting it before layout would clamp
                    // the offset to 0, and updateVisualScroll jumps there without the smooth
                    // scroll.
                    stage.act(0f);
                    scroll.layout();
                    scroll.setScrollY(offset);
                    scroll.updateVisualScroll();
                }
            }
        });
        // minWidth(0) lets the text column shrink so long subtitles wrap instead of pushing the
        // 76-wide toggle out of the card.
        actions.add(text).growX().left().padRight(12).minWidth(0);
        actions.add(toggle).width(76).height(48).right();
        row.add(actions).growX();
        return row;
    }
}
