// Stand-in for webview_flutter_android's pigeon host API PigeonApiFlutterAssetManager
// (AndroidWebkitLibrary.g.kt): the called members only; the plugin implements them.
package io.flutter.plugins.webviewflutter;

import java.util.List;

public abstract class PigeonApiFlutterAssetManager {
    private final AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar;

    public PigeonApiFlutterAssetManager(AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }

    public AndroidWebkitLibraryPigeonProxyApiRegistrar getPigeonRegistrar() {
        return pigeonRegistrar;
    }

    public abstract FlutterAssetManager instance();

    public abstract List<String> list(FlutterAssetManager pigeon_instance, String path);

    public abstract String getAssetFilePathByName(FlutterAssetManager pigeon_instance, String name);
}
