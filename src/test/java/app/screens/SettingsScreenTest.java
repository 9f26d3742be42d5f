/*
 * Drives SettingsScreen and the screens it leads to through clicks on their stages, then checks
 * the live PlayerData and a copy read back with PlayerData.load, so each setting is shown to be
 * saved as well as applied. Each test starts from a game built by ItemsTestGame with a
 * SettingsScreen already set. A click that switches screens posts the switch, so
 * GdxTestHost.runPosted must run before the new screen is inspected. Tests that change the default
 * locale or the platform mode restore them in a finally block.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class SettingsScreenTest {
    private BeastsGame game;
    private PlayerData data;

    @BeforeEach
    void setUp() {
        // Built with ItemsTestGame's StepPlatform.
        game = ItemsTestGame.start(new ItemsTestGame.StepPlatform());
        data = game.playerData;
        game.setScreen(new SettingsScreen(game));
    }

    private SettingsScreen settings() {
        return (SettingsScreen) game.getScreen();
    }

    /**
     * Matches on the upper-cased text for the key and clicks the last button with that text.
     */
    private void click(String key) {
        ItemsTestGame.clickLast(((BaseScreen) game.getScreen()).stage, Strings.upper(Strings.get(key)));
    }

    /** The four toggle buttons: vibration, sound, reduce motion, battery saver. */
    private List<TextButton> toggles() {
        // Toggles are found by showing the on or off text, so the list stays valid whichever state
        // each one is in.
        String on = Strings.get("meta.settings.on"), off = Strings.get("meta.settings.off");
        return GdxTestHost.findAll(settings().stage, TextButton.class,
                b -> on.contentEquals(b.getText()) || off.contentEquals(b.getText()));
    }

    @Test
    void togglesAreSavedAndShown() {
        // Index 1 is sound and index 3 is battery saver, following the order of the toggle list.
        GdxTestHost.click(toggles().get(1));
        GdxTestHost.click(toggles().get(3));

        assertFalse(data.soundEnabled);
        assertTrue(data.batterySaver);
        // A loaded copy proves the clicks were saved, not only applied to the live object.
        PlayerData saved = PlayerData.load();
        assertFalse(saved.soundEnabled);
        assertTrue(saved.batterySaver);
        assertEquals(Strings.get("meta.settings.off"), toggles().get(1).getText().toString());
        assertEquals(Strings.get("meta.settings.on"), toggles().get(3).getText().toString());
    }

    /** On a German machine: Deutsch shows German at once and after a restart, English turns it back. */
    @Test
    void choosingALanguageSavesItAndReopensSettingsInIt() {
        Locale machine = Locale.getDefault();
        // The default locale is forced so the German path is taken whatever the test machine uses.
        Locale.setDefault(Locale.GERMANY);
        try {
            SettingsScreen before = settings();
            assertEquals(1, titles("LANGUAGE"));
            GdxTestHost.click(GdxTestHost.button(before.stage, "Deutsch"));
            // The language choice reopens the screen through a posted runnable, which must run
            // first.
            GdxTestHost.runPosted();

            assertEquals("de", data.language);
            assertEquals("de", PlayerData.load().language);
            assertInstanceOf(SettingsScreen.class, game.getScreen());
            // The settings screen after the choice is a new instance, not the old one changed in
            // place.
            assertFalse(before == game.getScreen());
            assertEquals(1, titles("SPRACHE"));

            GdxTestHost.click(GdxTestHost.button(settings().stage, "English"));
            GdxTestHost.runPosted();
            assertEquals(1, titles("LANGUAGE"));
        } finally {
            Locale.setDefault(machine);
            // Both the locale and the Strings language are reset so later tests do not run in
            // German.
            Strings.setLanguage(null);
        }
    }

    private int titles(String text) {
        return GdxTestHost.findAll(settings().stage, Label.class, l -> text.contentEquals(l.getText())).size();
    }

    @Test
    void resetAfterTwoConfirmsStartsFreshAndKeepsPreferences() {
        // Bytes should be reset while sound and language survive, so all three are set away from
        // their defaults and saved first.
        data.bytes = 500;
        data.soundEnabled = false;
        data.language = "de";
        data.save();

        // Reset asks twice: the first click opens a warning, continue leads to the final confirm,
        // and only the last click resets.
        click("meta.settings.reset");
        click("common.continue");
        click("meta.settings.reset.do");
        GdxTestHost.runPosted();

        assertInstanceOf(EggIncubatorScreen.class, game.getScreen());
        PlayerData fresh = PlayerData.load();
        assertNull(game.playerData.currentBeast);
        // A fresh PlayerData's bytes are the reference, so the test does not depend on the
        // starting amount.
        assertEquals(new PlayerData().bytes, fresh.bytes);
        assertFalse(fresh.soundEnabled);
        assertEquals("de", fresh.language);
    }

    @Test
    void permissionsCreditsPrivacyAndDebugTools() {
        // Puts AWT in headless mode before the clicks below run, so nothing they reach needs a
        // display.
        System.setProperty("java.awt.headless", "true");
        click("meta.settings.privacy");
        // The privacy entry shows its address in a toast.
        assertTrue(ItemsTestGame.toast(settings().stage).contains("https://game.example/privacy"));

        click("meta.settings.permissions");
        GdxTestHost.runPosted();
        assertInstanceOf(PermissionsScreen.class, game.getScreen());
        // Opening the permissions screen also marks its intro as seen.
        assertTrue(data.permissionsIntroSeen);

        // The previous click left settings, so each section below starts from a new
        // SettingsScreen.
        game.setScreen(new SettingsScreen(game));
        click("meta.settings.credits");
        GdxTestHost.runPosted();
        CreditsScreen credits = (CreditsScreen) game.getScreen();
        // The license card is the Table whose first listener is a LicenseToggleListener; the label
        // is found by its show-license text before the click.
        Table card = GdxTestHost.findAll(credits.stage, Table.class,
                t -> t.getListeners().size > 0 && t.getListeners().get(0) instanceof LicenseToggleListener).get(0);
        Label toggle = GdxTestHost.findAll(credits.stage, Label.class,
                l -> Strings.get("meta.credits.show_license").contentEquals(l.getText())).get(0);
        GdxTestHost.click(card);
        // The same label object now reads hide-license, so the card click toggled it in place.
        assertEquals(Strings.get("meta.credits.hide_license"), toggle.getText().toString());

        game.setScreen(new SettingsScreen(game));
        GdxTestHost.click(GdxTestHost.button(settings().stage, "OPEN DEBUG TOOLS"));
        GdxTestHost.runPosted();
        DebugToolsPanel panel = (DebugToolsPanel) game.getScreen();
        GdxTestHost.click(GdxTestHost.button(panel.stage, "MAX CURRENT COMPANION"));
        // The debug action raises the current companion to level 50.
        assertEquals(50, data.beastLevel(data.currentBeast.id));
    }

    @Test
    void releaseBuildsHideTheDebugTools() {
        // In release mode with GPS the settings screen is rebuilt and must not offer the debug
        // button.
        DemoWorldPlatform.simulateReleaseWithGps();
        try {
            game.setScreen(new SettingsScreen(game));

            assertTrue(GdxTestHost.findAll(settings().stage, TextButton.class,
                    b -> "OPEN DEBUG TOOLS".contentEquals(b.getText())).isEmpty());
        } finally {
            // Restores the demo platform so later tests see the default mode.
            DemoWorldPlatform.reset();
        }
    }

    @Test
    void helpShowsItsNineCards() {
        HelpScreen help = new HelpScreen(game);
        game.setScreen(help);

        // Help title keys are numbered 1 to 9, and each title must appear as a label.
        for (int i = 1; i <= 9; i++) {
            String title = Strings.get("meta.help." + i + ".title");
            assertFalse(GdxTestHost.findAll(help.stage, Label.class, l -> title.contentEquals(l.getText())).isEmpty());
        }
    }
}
