// Stand-in for AndroidX profileinstaller's androidx.profileinstaller.ProfileInstallerInitializer: only
// installAfterDelay, and the body of the frame-callback lambda that calls it (kept under the name the
// code calls, a).
package androidx.profileinstaller;

import android.content.Context;

public class ProfileInstallerInitializer {
    public static void a(ProfileInstallerInitializer initializer, Context context) {
        // installAfterDelay is a no-op here; AndroidX's writes the profile after a delay.
        initializer.installAfterDelay(context);
    }

    /** The app ships no baseline profile, so there is nothing to install. */
    void installAfterDelay(Context context) {}
}
