// Stand-in for the Flutter embedding's io.flutter.embedding.engine.renderer.FlutterRenderer: no frames
// are drawn here; it keeps the listeners waiting for the Flutter UI to be displayed.
package io.flutter.embedding.engine.renderer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FlutterRenderer {
    private final Set<FlutterUiDisplayListener> displayListeners = new CopyOnWriteArraySet<>();

    /**
     * Listeners are never called back here, because no frame is ever displayed.
     */
    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        displayListeners.add(listener);
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        displayListeners.remove(listener);
    }
}
