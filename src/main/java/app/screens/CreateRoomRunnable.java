/*
 * Deferred action for the room creation screen. Kind 0 cancels and leaves, and is passed to the
 * navigation header. Any other kind starts the create request, and build posts that kind.
 */
package app.screens;

public final class CreateRoomRunnable implements Runnable {
    // Fields
    public final int kind;
    public final CreateRoomScreen screen;

    // Methods
    public CreateRoomRunnable(CreateRoomScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                screen.cancelAndLeave();
                return;
            default:
                screen.startCreate();
        }
    }
}
