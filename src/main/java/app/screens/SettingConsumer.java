/*
 * Writes a toggle value into one of four player settings chosen by kind: 0 is vibration, 1 sound,
 * 2 reduce motion, and any other kind battery saver. It uses the same numbering as
 * SettingSupplier.
 */
package app.screens;

import java.util.function.Consumer;

public final class SettingConsumer implements Consumer {
    public final int kind;
    public final SettingsScreen screen;

    public SettingConsumer(SettingsScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }
    @Override
    public final void accept(Object obj) {

        int kind = this.kind;
        // The argument must be a Boolean. Any other type causes a ClassCastException before any
        // setting changes.
        Boolean value = (Boolean) obj;
        switch (kind) {
            case 0: {
                screen.game.playerData.vibrationEnabled = value;
                break;
            }

            case 1: {
                screen.game.playerData.soundEnabled = value;
                break;
            }

            case 2: {
                screen.game.playerData.reduceMotion = value;
                break;
            }

            default: {
                screen.game.playerData.batterySaver = value;
                break;
            }
        }

    }
}
