// Stand-in for webview_flutter_android's
// io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonProxyApiRegistrar: the messenger, the
// instance manager (whose finalization listener tells Dart to drop its strong reference) and the codec.
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.Collections;

public abstract class AndroidWebkitLibraryPigeonProxyApiRegistrar {
    private final BinaryMessenger binaryMessenger;
    private final AndroidWebkitLibraryPigeonInstanceManager instanceManager;

    public AndroidWebkitLibraryPigeonProxyApiRegistrar(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
        BasicMessageChannel<Object> removeStrongReference = new BasicMessageChannel<>(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                getCodec());
        instanceManager = new AndroidWebkitLibraryPigeonInstanceManager(
                identifier -> removeStrongReference.send(Collections.singletonList(identifier), reply -> {}));
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public AndroidWebkitLibraryPigeonInstanceManager getInstanceManager() {
        return instanceManager;
    }

    /** The real codec also writes shared instances by their identifier; this one writes standard values. */
    public MessageCodec<Object> getCodec() {
        return StandardMessageCodec.INSTANCE;
    }
}
