// Stand-in for the GroMore GDT adapter's loaded unified-interstitial ad, under the tree's name: it holds
// the mediation callback that its events go to.
package gdt;

import android.util.SparseArray;
import java.util.function.Function;

public class InterstitialAdHandle {
    public Function<SparseArray<Object>, Object> callback;
}
