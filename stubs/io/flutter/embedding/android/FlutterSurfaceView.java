// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterSurfaceView: the SurfaceView
// that a Flutter UI is painted on (nothing is painted here).
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context) {
        // The view starts opaque here, while Flutter's sets alpha to 0 until its first frame is
        // shown.
        super(context);
    }
}
