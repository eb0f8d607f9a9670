// Stand-in for webview_flutter_android's io.flutter.plugins.webviewflutter.WebViewClientProxyApi: its
// registrar, and WebViewClientImpl with its API (private in the real class, where the lambdas of its
// callbacks read it).
package io.flutter.plugins.webviewflutter;

import android.webkit.WebViewClient;

public class WebViewClientProxyApi {
    private final AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar;

    public WebViewClientProxyApi(AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }

    public AndroidWebkitLibraryPigeonProxyApiRegistrar getPigeonRegistrar() {
        return pigeonRegistrar;
    }

    public static class WebViewClientImpl extends WebViewClient {
        public final WebViewClientProxyApi api;

        /**
         * Overrides no callback here, so WebViewClient's defaults apply and nothing reaches Dart.
         */
        public WebViewClientImpl(WebViewClientProxyApi api) {
            this.api = api;
        }
    }
}
