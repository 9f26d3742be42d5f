/*
 * Deferred actions for HomeScreen, chosen by kind. Kind 0 clears the screen's pendingAction. Kind
 * 1 posts ScreenActionRunnable 11 and any unlisted kind posts 12. Kind 2 opens the current
 * selection if there is one, or otherwise posts action 13. Every screen switch is queued with
 * runOnceOnMainThread instead of being run directly.
 */
package app.screens;

import app.context.BeastsGame;

import at.solmerel.bytebeasts.ui.ScreenActionRunnable;

public final class ScreenDeferredAction implements Runnable {
    public final int kind;
    public final HomeScreen screen;

    public ScreenDeferredAction(HomeScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HomeScreen screen = this.screen;
                screen.pendingAction = null;
                break;
            }

            case 1: {
                BeastsGame beastsGame = screen.game;
                beastsGame.runOnceOnMainThread(new ScreenActionRunnable(beastsGame, 11));
                break;
            }

            case 2: {
                HomeScreen screen = this.screen;
                // The selection is checked at run time, not when the action was created, so a
                // selection made or cleared in between is respected.
                if (screen.getSelection() != null)
                    screen.openSelection();
                else {
                    final BeastsGame game = screen.game;
                    game.runOnceOnMainThread(
                            new ScreenActionRunnable(game, 13));
                }
                break;
            }
            default: {
                BeastsGame beastsGame = screen.game;
                beastsGame.runOnceOnMainThread(new ScreenActionRunnable(beastsGame, 12));
                break;
            }
        }

    }
}
