// Stand-in for webview_flutter_android's pigeon enum MixedContentMode (AndroidWebkitLibrary.g.kt).
package io.flutter.plugins.webviewflutter;

public enum MixedContentMode {
    ALWAYS_ALLOW,
    COMPATIBILITY_MODE,
    NEVER_ALLOW,
    UNKNOWN
}
