// Stand-in for an unidentified data-collecting plugin attached only with consent (the code names it U0.a_2), a Flutter plugin that MainActivity registers; it has no Android side to run here.
package U0;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class a_2 implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
