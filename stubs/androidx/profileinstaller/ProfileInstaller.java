// Stand-in for AndroidX profileinstaller's androidx.profileinstaller.ProfileInstaller: only
// DiagnosticsCallback.
package androidx.profileinstaller;

public class ProfileInstaller {
    public interface DiagnosticsCallback {
        void onResultReceived(int code, Object data);
    }
}
