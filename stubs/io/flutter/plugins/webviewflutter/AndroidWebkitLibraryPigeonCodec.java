// Stand-in for webview_flutter_android's pigeon codec (AndroidWebkitLibraryPigeonCodec, generated in
// AndroidWebkitLibrary.g.kt): the standard codec without the plugin's own types.
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.StandardMessageCodec;

public class AndroidWebkitLibraryPigeonCodec extends StandardMessageCodec {
}
