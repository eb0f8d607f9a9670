// Stand-in for webview_flutter_android's FlutterAssetManager, used as a type only.
package io.flutter.plugins.webviewflutter;

public abstract class FlutterAssetManager {
}
