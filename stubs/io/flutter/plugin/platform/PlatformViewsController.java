// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewsController: only
// finishFrame (private in the real class, where the lambda of onEndFrame calls it).
package io.flutter.plugin.platform;

public class PlatformViewsController {
    /** Shows the overlay layers and platform views the frame used; no platform view is shown here. */
    public void finishFrame(boolean isFrameRenderedUsingImageReaders) {}
}
