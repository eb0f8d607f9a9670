/*
 * Supplier whose result is chosen by an index fixed at construction. Index 0 gives an empty string
 * and index 1 gives null. Indexes 2 through 28 each call a different static method of qu, and any
 * other index calls qu.L(). The instance holds only the final index, so every call to get on one
 * instance takes the same branch.
 */
package app.util;

import com.byazt.qa.qu;

import java.util.function.Supplier;

/** Supplier that returns the value selected by its index. */
public final class ConstantSupplier implements Supplier {
    /**
     * For example, 0 gives "", and both 29 and -1 fall to the default branch.
     */
    public final int index;

    public ConstantSupplier(int index) {
        this.index = index;
    }

    @Override
    public final Object get() {
        // The switch runs on every call and nothing is cached, so each get on an index of 2 or
        // more calls into qu again.
        switch (this.index) {
            case 0:
                return "";
            case 1:
                return null;
            case 2:
                return qu.e0();
            case 3:
                return qu.S();
            case 4:
                return qu.b();
            case 5:
                return qu.N();
            case 6:
                return qu.o();
            case 7:
                return qu.h0();
            case 8:
                return qu.P();
            case 9:
                return qu.q();
            case 10:
                return qu.D();
            case 11:
                return qu.a();
            case 12:
                return qu.Y();
            case 13:
                return qu.V();
            case 14:
                return qu.t();
            case 15:
                return qu.C();
            case 16:
                return qu.B();
            case 17:
                return qu.b0();
            case 18:
                return qu.G();
            case 19:
                return qu.E();
            case 20:
                return qu.p();
            case 21:
                return qu.J();
            case 22:
                return qu.O();
            case 23:
                return qu.M();
            case 24:
                return qu.a0();
            case 25:
                return qu.Q();
            case 26:
                return qu.R();
            case 27:
                return qu.i();
            case 28:
                return qu.f0();
            // Covers negative indexes and every index above 28.
            default:
                return qu.L();
        }
    }
}
