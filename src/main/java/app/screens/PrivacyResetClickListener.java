/*
 * Serves two settings buttons with one listener: kind 0 tries to open the privacy page through the
 * platform, and any other kind starts the reset confirmation flow.
 */
package app.screens;

import at.solmerel.bytebeasts.ui.UiStyles;
import text.Strings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Click listener of the privacy ({@code kind} 0) and reset buttons on the settings screen. */
public final class PrivacyResetClickListener extends ClickListener {
    public final SettingsScreen settings;
    public final int kind;

    public PrivacyResetClickListener(SettingsScreen settings, int kind) {
        this.settings = settings;
        this.kind = kind;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        switch (kind) {
            case 0: {
                boolean opened = false;
                try {
                    // openURI reports false when it cannot open the link, and a thrown exception
                    // leaves opened false, so both kinds of failure reach the toast that shows the
                    // link as text.
                    opened = Gdx.net.openURI("https://game.example/privacy");
                } catch (Exception ignored) {
                    // handled below like a failed open
                }
                if (!opened) {
                    UiStyles.showToast(settings.stage, settings.skin,
                            Strings.format("meta.settings.privacy.fallback",
                                    "https://game.example/privacy"));
                }
                break;
            }
            default:
                // Accepting this first dialog runs ResetConfirmRunnable step 0, which shows a
                // second dialog; only accepting that one queues screen action 14, so two
                // acceptances are needed.
                UiStyles.showDialog(settings.stage, settings.skin, Strings.get("meta.settings.reset.confirm1"), Strings.get("meta.settings.reset.confirm1.body"), Strings.upper(Strings.get("common.continue")), true, new ResetConfirmRunnable(settings, 0));
                break;
        }
    }
}
