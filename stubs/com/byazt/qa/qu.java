// Stand-in for a value holder of the obfuscated com.byazt SDK (name as the SDK ships it): the called
// members only. It holds no values, so each returns null.
package com.byazt.qa;

public class qu {
    public static Object e0() {
        return null;
    }

    public static Object S() {
        return null;
    }

    public static Object b() {
        return null;
    }

    public static Object N() {
        return null;
    }

    public static Object o() {
        return null;
    }

    public static Object h0() {
        return null;
    }

    public static Object P() {
        return null;
    }

    public static Object q() {
        return null;
    }

    public static Object D() {
        return null;
    }

    public static Object a() {
        return null;
    }

    public static Object Y() {
        return null;
    }

    public static Object V() {
        return null;
    }

    public static Object t() {
        return null;
    }

    public static Object C() {
        return null;
    }

    public static Object B() {
        return null;
    }

    public static Object b0() {
        return null;
    }

    public static Object G() {
        return null;
    }

    public static Object E() {
        return null;
    }

    public static Object p() {
        return null;
    }

    public static Object J() {
        return null;
    }

    public static Object O() {
        return null;
    }

    public static Object M() {
        return null;
    }

    public static Object a0() {
        return null;
    }

    public static Object Q() {
        return null;
    }

    public static Object R() {
        return null;
    }

    public static Object i() {
        return null;
    }

    public static Object f0() {
        return null;
    }

    public static Object L() {
        return null;
    }
}
