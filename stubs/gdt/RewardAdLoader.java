// Stand-in for the GroMore GDT adapter's reward-video loader, under the tree's name: the load callback,
// and the handle of the loaded ad whose own callback gets the ad's later events.
package gdt;

import android.util.SparseArray;
import java.util.function.Function;

public class RewardAdLoader {
    public Function<SparseArray<Object>, Object> callback;
    public Handle handle;

    /** Makes the handle that the load event hands to the mediation. */
    public void prepareHandle() {
        if (handle == null) {
            handle = new Handle();
        }
    }

    public static class Handle {
        public Function<SparseArray<Object>, Object> callback;
    }
}
