// Stand-in for the Flutter embedding's io.flutter.embedding.engine.loader.FlutterLoader: only its
// FlutterJNI (private in the real class, where the lambda of its init task reads it).
package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

public class FlutterLoader {
    public final FlutterJNI flutterJNI;

    public FlutterLoader(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
