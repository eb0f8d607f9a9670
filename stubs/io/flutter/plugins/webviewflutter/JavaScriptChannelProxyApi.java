// Stand-in for webview_flutter_android's io.flutter.plugins.webviewflutter.JavaScriptChannelProxyApi:
// only its registrar.
package io.flutter.plugins.webviewflutter;

public class JavaScriptChannelProxyApi {
    private final AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar;

    public JavaScriptChannelProxyApi(AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }

    public AndroidWebkitLibraryPigeonProxyApiRegistrar getPigeonRegistrar() {
        return pigeonRegistrar;
    }
}
