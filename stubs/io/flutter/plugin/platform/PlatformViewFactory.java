// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewFactory: makes platform
// views of one type.
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    /**
     * Flutter's factory also holds a codec for creation arguments; this one has none.
     */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
