// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine: no Dart VM and no
// renderer; it holds the messenger (DartExecutor) and the attached plugins.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only builds the plugin binding; the real constructor also starts the engine and creates its
 * system channels.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();

    private final PluginRegistry pluginRegistry = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            if (has(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.containsKey(pluginClass);
        }

        @Override
        public void removeAll() {
            for (FlutterPlugin plugin : plugins.values()) {
                plugin.onDetachedFromEngine(binding);
            }
            plugins.clear();
        }
    };

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this, dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    /**
     * Only detaches the plugins; the real destroy also releases the native engine.
     */
    public void destroy() {
        pluginRegistry.removeAll();
    }
}
