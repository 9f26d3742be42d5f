/*
 * Runs one of four platform permission or settings calls on the HuntScreen, chosen by its action
 * code.
 */
package app.screens;

public final class PermissionAction implements Runnable {
    public final HuntScreen owner;
    public final int action;

    public PermissionAction(HuntScreen owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override public final void run() {
        HuntScreen me = owner;
        switch (action) {
            case 0 -> me.platform().requestLocationPermission();
            case 1 -> {
                // Once the location permission is permanently denied, code 1 opens the app
                // settings instead of asking again.
                if (me.platform().isLocationPermissionPermanentlyDenied()) {
                    me.platform().openAppSettings();
                } else {
                    me.platform().requestLocationPermission();
                }
            }
            case 2 -> me.platform().openAppSettings();
            default -> me.platform().openLocationSettings();
        }
    }
}
