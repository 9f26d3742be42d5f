/*
 * Reads one of four player settings by kind, using the same numbering as SettingConsumer. This
 * lets one kind value wire a toggle to both read and write the same setting. The value is returned
 * boxed as an Object.
 */
package app.screens;

import java.util.function.Supplier;

public final class SettingSupplier implements Supplier {
    public final int kind;
    public final SettingsScreen screen;

    public SettingSupplier(SettingsScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }
    @Override
    public final Object get() {
        Object obj;
        switch (kind) {
            case 0: {
                obj = screen.game.playerData.vibrationEnabled;
                return obj;
            }

            case 1: {
                obj = screen.game.playerData.soundEnabled;
                return obj;
            }

            case 2: {
                obj = screen.game.playerData.reduceMotion;
                return obj;
            }

            default: {
                obj = screen.game.playerData.batterySaver;
                return obj;
            }
        }

    }
}
