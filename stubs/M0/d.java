// Stand-in for an unidentified data-collecting plugin attached only with consent (the code names it M0.d), a Flutter plugin that MainActivity registers; it has no Android side to run here.
package M0;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class d implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
