package app.screens;

import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.Strings;

/** Steps of the reset confirmation on the settings screen; {@code kind} selects the step. */
public final class ResetConfirmRunnable implements Runnable {
    public final SettingsScreen settings;
    public final int kind;

    public ResetConfirmRunnable(SettingsScreen settings, int kind) {
        this.settings = settings;
        this.kind = kind;
    }

    @Override
    public void run() {
        // This is a two-step chain. Kind 0 shows the second dialog, whose confirm runs kind 1. Any
        // other kind queues screen action 14.
        switch (kind) {
            case 0: // first confirmation continues to final confirmation
                UiStyles.showDialog(settings.stage, settings.skin, Strings.get("meta.settings.reset.confirm2"), Strings.get("meta.settings.reset.confirm2.body"), Strings.upper(Strings.get("meta.settings.reset.do")), true, new ResetConfirmRunnable(settings, 1));
                break;
            default: // final confirmation accepted
                // This is queued on the main thread rather than run inside the dialog callback.
                settings.game.runOnceOnMainThread(new ScreenActionRunnable(settings.game, 14));
                break;
        }
    }
}
