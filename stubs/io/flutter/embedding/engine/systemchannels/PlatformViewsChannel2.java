// Stand-in for the Flutter embedding's io.flutter.embedding.engine.systemchannels.PlatformViewsChannel2:
// its parsing handler is written in the tree (app.bridge.CallbackRouter), so the handler field it reads
// is public here.
package io.flutter.embedding.engine.systemchannels;

public class PlatformViewsChannel2 {
    public PlatformViewsHandler handler;

    public interface PlatformViewsHandler {
        void dispose(int viewId);

        void onTouch(PlatformViewTouch touch);

        void setDirection(int viewId, int direction);

        void clearFocus(int viewId);
    }
}
