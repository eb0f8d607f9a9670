// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewsController2. Flutter keeps
// its PlatformViewsChannel2.PlatformViewsHandler in an inner class; here the controller is that handler
// itself, and the fields that the tree's channel handler (app.bridge.CallbackRouter) reads are public.
// No Flutter view composes the platform views here, so touches are not delivered.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel2.PlatformViewTouch;
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel2;

public class PlatformViewsController2 implements PlatformViewsChannel2.PlatformViewsHandler {
    private static final String TAG = "PlatformViewsController2";

    public PlatformViewRegistryImpl registry;
    public Context context;
    public FlutterJNI flutterJNI;
    public final SparseArray<PlatformView> platformViews = new SparseArray<>();

    @Override
    public void dispose(int viewId) {
        PlatformView platformView = platformViews.get(viewId);
        if (platformView == null) {
            Log.e(TAG, "Disposing unknown platform view with id: " + viewId);
            return;
        }
        platformViews.remove(viewId);
        platformView.dispose();
    }

    @Override
    public void onTouch(PlatformViewTouch touch) {}

    @Override
    public void setDirection(int viewId, int direction) {
        PlatformView platformView = platformViews.get(viewId);
        if (platformView == null) {
            Log.e(TAG, "Setting direction to an unknown view with id: " + viewId);
            return;
        }
        // A platform view whose getView gives null fails here; Flutter's controller logs it and
        // returns.
        platformView.getView().setLayoutDirection(direction);
    }

    @Override
    public void clearFocus(int viewId) {
        PlatformView platformView = platformViews.get(viewId);
        if (platformView == null) {
            Log.e(TAG, "Clearing focus on an unknown view with id: " + viewId);
            return;
        }
        // A null view fails here too, where Flutter's controller logs and returns.
        platformView.getView().clearFocus();
    }
}
