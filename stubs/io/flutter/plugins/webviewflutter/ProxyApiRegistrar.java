// Stand-in for webview_flutter_android's io.flutter.plugins.webviewflutter.ProxyApiRegistrar: the
// plugin's registrar, here only with its error log.
package io.flutter.plugins.webviewflutter;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;

public class ProxyApiRegistrar extends AndroidWebkitLibraryPigeonProxyApiRegistrar {
    /**
     * Flutter's registrar also takes a Context here.
     */
    public ProxyApiRegistrar(BinaryMessenger binaryMessenger) {
        super(binaryMessenger);
    }

    public void logError(String tag, Throwable exception) {
        Log.e(tag, exception.getClass().getSimpleName() + ", Message: " + exception.getMessage()
                + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
}
