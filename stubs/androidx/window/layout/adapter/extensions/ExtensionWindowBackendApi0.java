// Stand-in for AndroidX window's androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0
// (the backend for devices without window extensions): only the body of the lambda that
// registerLayoutChangeCallback posts, kept under the name the code calls, a.
package androidx.window.layout.adapter.extensions;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;
import java.util.Collections;

public class ExtensionWindowBackendApi0 {
    /** Reports a layout with no display features. */
    public static void a(Consumer callback) {
        callback.accept(new WindowLayoutInfo(Collections.emptyList()));
    }
}
