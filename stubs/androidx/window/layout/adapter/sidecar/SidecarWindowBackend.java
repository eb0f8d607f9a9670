// Stand-in for AndroidX window's androidx.window.layout.adapter.sidecar.SidecarWindowBackend: only
// WindowLayoutChangeCallbackWrapper's callback and the body of the lambda its accept posts (kept under
// the name the code calls, a).
package androidx.window.layout.adapter.sidecar;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

public class SidecarWindowBackend {
    public static final class WindowLayoutChangeCallbackWrapper {
        Consumer<WindowLayoutInfo> callback;

        public static void a(WindowLayoutChangeCallbackWrapper wrapper, WindowLayoutInfo info) {
            wrapper.callback.accept(info);
        }
    }
}
