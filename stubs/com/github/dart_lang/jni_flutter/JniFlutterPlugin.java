// Stand-in for the jni_flutter package's plugin, a Flutter plugin that MainActivity registers; it has no Android side to run here.
package com.github.dart_lang.jni_flutter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class JniFlutterPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
