// Stand-in for the GroMore GDT adapter's native-unified loader, under the tree's name.
package gdt;

import android.util.SparseArray;
import com.qq.e.comm.util.AdError;
import java.util.function.Function;

public class NativeAdLoader {
    public Function<SparseArray<Object>, Object> callback;

    /** Reports a failed load to the loader's callback (event 60001 with the wrapped error). */
    public static void notifyLoadFailed(NativeAdLoader loader, AdError adError) {
        if (loader.callback == null) {
            return;
        }
        SparseArray<Object> event = new SparseArray<>();
        event.put(-99999987, 60001);
        event.put(-99999985, null);
        event.put(50006, new AdErrorInfo(adError));
        loader.callback.apply(event);
    }
}
