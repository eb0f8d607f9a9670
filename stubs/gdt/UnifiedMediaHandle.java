// Stand-in for the GroMore GDT adapter's handle of another native ad's media (video) part, under the tree's name:
// the mediation callback that its video events go to.
package gdt;

import android.util.SparseArray;
import java.util.function.Function;

public class UnifiedMediaHandle {
    public Function<SparseArray<Object>, Object> callback;

    /** Reports a video click (event 60004) to the callback, if there is one. */
    public void notifyClicked() {
        if (callback == null) {
            return;
        }
        SparseArray<Object> event = new SparseArray<>();
        event.put(-99999987, 60004);
        event.put(-99999985, Void.class);
        callback.apply(event);
    }
}
