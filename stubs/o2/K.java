// Stand-in for an unidentified base plugin (the code names it o2.K), a Flutter plugin that MainActivity registers; it has no Android side to run here.
package o2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class K implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
