// Stand-in for a builder of the obfuscated com.byazt SDK (name as the SDK ships it): the called members
// only. It builds nothing.
package com.byazt.ttv;

import android.util.SparseArray;

public class hk {
    public static hk bm() {
        return new hk();
    }

    public hk bm(int value) {
        return this;
    }

    public hk bm(Class<?> type) {
        return this;
    }

    public SparseArray qu() {
        return new SparseArray();
    }
}
