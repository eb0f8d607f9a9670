// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewRegistryImpl: the platform
// view factories by view type.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistryImpl {
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();

    public PlatformViewFactory getFactory(String viewType) {
        // No factory can be registered here, so this always gives null.
        return viewFactories.get(viewType);
    }
}
