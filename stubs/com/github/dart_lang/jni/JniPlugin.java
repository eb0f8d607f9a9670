// Stand-in for the jni package's plugin, a Flutter plugin that MainActivity registers; it has no Android side to run here.
package com.github.dart_lang.jni;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class JniPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
