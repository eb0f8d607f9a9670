// Stand-in for the Flutter embedding's io.flutter.util.ViewUtils: the two callback interfaces the tree uses.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface DisplayUpdater {
        void updateDisplayMetrics(float width, float height, float density);
    }

    public interface ViewVisitor {
        boolean run(View view);
    }
}
