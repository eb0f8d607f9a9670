// Stand-in for the GroMore GDT adapter's loaded native-unified ad, under the tree's name: the GDT ad,
// its event listener and the mediation callback that its events go to.
package gdt;

import android.util.SparseArray;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import java.util.function.Function;

public class NativeAdHandle {
    public boolean active;
    public NativeADEventListener eventListener;
    public NativeUnifiedADData adData;
    public Function<SparseArray<Object>, Object> callback;

    /** Reports a click (event 60004) to the callback, if there is one. */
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
