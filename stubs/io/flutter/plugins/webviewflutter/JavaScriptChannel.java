// Stand-in for webview_flutter_android's io.flutter.plugins.webviewflutter.JavaScriptChannel: its name
// and its API (private in the real class, where the lambda of postMessage reads it).
package io.flutter.plugins.webviewflutter;

public class JavaScriptChannel {
    final String javaScriptChannelName;
    public final JavaScriptChannelProxyApi api;

    /**
     * No postMessage here, unlike Flutter's JavaScriptChannel.
     */
    public JavaScriptChannel(String channelName, JavaScriptChannelProxyApi api) {
        this.javaScriptChannelName = channelName;
        this.api = api;
    }
}
