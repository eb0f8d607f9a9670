// Stand-in for the Flutter embedding's io.flutter.FlutterInjector: the one instance that the embedding's
// pieces look up (it holds no loader or deferred-component manager here).
package io.flutter;

public final class FlutterInjector {
    /**
     * The instance is fixed here, while Flutter's can be replaced with setInstance before its
     * first use.
     */
    private static final FlutterInjector instance = new FlutterInjector();

    private FlutterInjector() {}

    public static FlutterInjector instance() {
        return instance;
    }
}
