// Stand-in for AndroidX profileinstaller's androidx.profileinstaller.DeviceProfileWriter: only its
// diagnostics callback and the body of the lambda that result() posts (kept under the name the code
// calls, a).
package androidx.profileinstaller;

public class DeviceProfileWriter {
    ProfileInstaller.DiagnosticsCallback mDiagnostics;

    public static void a(DeviceProfileWriter writer, int code, Object data) {
        writer.mDiagnostics.onResultReceived(code, data);
    }
}
