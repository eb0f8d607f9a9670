// Stand-in for webview_flutter_android's io.flutter.plugins.webviewflutter.WebChromeClientProxyApi: its
// registrar, and WebChromeClientImpl with its API (private in the real class, where the lambdas of its
// callbacks read it).
package io.flutter.plugins.webviewflutter;

import android.webkit.WebChromeClient;

public class WebChromeClientProxyApi {
    private final ProxyApiRegistrar pigeonRegistrar;

    public WebChromeClientProxyApi(ProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }

    public ProxyApiRegistrar getPigeonRegistrar() {
        return pigeonRegistrar;
    }

    public static class WebChromeClientImpl extends WebChromeClient {
        public final WebChromeClientProxyApi api;

        /**
         * Overrides no callback here, so WebChromeClient's defaults apply and nothing reaches
         * Dart.
         */
        public WebChromeClientImpl(WebChromeClientProxyApi api) {
            this.api = api;
        }
    }
}
