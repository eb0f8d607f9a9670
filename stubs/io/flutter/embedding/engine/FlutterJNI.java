// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterJNI: there is no native engine
// here, so no SurfaceControl swapchain either, no image generator to tell an image's header size
// (nativeImageHeaderCallback, private in the real class, where the decode's listener calls it) and no
// font manager to prefetch.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public static void nativeImageHeaderCallback(long imageGeneratorPointer, int width, int height) {}

    public boolean IsSurfaceControlEnabled() {
        return false;
    }

    /** FlutterLoader's init task calls it. */
    public void prefetchDefaultFontManager() {}
}
