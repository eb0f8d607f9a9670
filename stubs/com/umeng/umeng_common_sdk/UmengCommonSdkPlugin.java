// Stand-in for the umeng_common_sdk package's plugin (analytics; attached only with consent), a Flutter plugin that MainActivity registers; it has no Android side to run here.
package com.umeng.umeng_common_sdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class UmengCommonSdkPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
