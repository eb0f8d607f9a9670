// Stand-in for an unidentified base plugin (the code names it e1.m_2), a Flutter plugin that MainActivity registers; it has no Android side to run here.
package e1;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class m_2 implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
