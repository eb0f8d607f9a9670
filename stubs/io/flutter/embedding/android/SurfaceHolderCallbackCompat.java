// Stand-in for the Flutter embedding's io.flutter.embedding.android.SurfaceHolderCallbackCompat: the
// surface view, its renderer and the listener that makes the view opaque on the first frame. Its
// renderer lifecycle callback is written in the tree (app.bridge.CallbackRouter), so the interface is
// public here and the fields it reads are too.
package io.flutter.embedding.android;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

public class SurfaceHolderCallbackCompat {
    public FlutterSurfaceView flutterSurfaceView;
    public FlutterRenderer flutterRenderer;

    public interface FlutterRendererLifecycleCallback {
        void onAttachToRenderer(FlutterRenderer flutterRenderer);

        void onDetachFromRenderer();

        void onResume();
    }

    /** On the first displayed frame the view becomes opaque and the listener removes itself. */
    public final FlutterUiDisplayListener alphaCallback = new FlutterUiDisplayListener() {
        @Override
        public void onFlutterUiDisplayed() {
            flutterSurfaceView.setAlpha(1.0f);
            if (flutterRenderer != null) {
                flutterRenderer.removeIsDisplayingFlutterUiListener(this);
            }
        }

        @Override
        public void onFlutterUiNoLongerDisplayed() {}
    };
}
