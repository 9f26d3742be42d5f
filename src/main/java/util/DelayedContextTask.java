// Stand-in: the shrunk build's lambda for androidx ProfileInstallerInitializer's delayed profile
// write (ProfileInstaller.writeProfile(context), 5-6 s after start-up). The profile installer
// library is not part of this build and the app ships no baseline profile
// (assets/dexopt/baseline.prof), so there is nothing to write.
package util;

import android.content.Context;

/** Runnable that GameActionTask case 2 posts to run the deferred job {@code action} for {@code context}. */
public final class DelayedContextTask implements Runnable {
    public final Context context;
    public final int action;

    public DelayedContextTask(Context context, int action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public void run() {
        // Action 0, the profile write, has no profile to install here (see the top of the file).
    }
}
