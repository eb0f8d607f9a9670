/*
 * Seventeen factory methods share one outcome: each builds its exception through unknown and
 * throws it, so none ever returns a value. The message carries the kind; for example,
 * createForKind3 gives "No factory is known for kind 3".
 */
package com.app.support;

/**
 * The factories behind BufferSupplier's kinds 0 to 16. No value is known for any of these kinds,
 * so each one throws.
 */
public final class Factories {
    /**
     * The Object return type is never reached. The throw ends the method, so no return statement
     * is needed.
     */
    public static Object createForKind0() {
        throw unknown(0);
    }

    public static Object createForKind1() {
        throw unknown(1);
    }

    public static Object createForKind2() {
        throw unknown(2);
    }

    public static Object createForKind3() {
        throw unknown(3);
    }

    public static Object createForKind4() {
        throw unknown(4);
    }

    public static Object createForKind5() {
        throw unknown(5);
    }

    public static Object createForKind6() {
        throw unknown(6);
    }

    public static Object createForKind7() {
        throw unknown(7);
    }

    public static Object createForKind8() {
        throw unknown(8);
    }

    public static Object createForKind9() {
        throw unknown(9);
    }

    public static Object createForKind10() {
        throw unknown(10);
    }

    public static Object createForKind11() {
        throw unknown(11);
    }

    public static Object createForKind12() {
        throw unknown(12);
    }

    public static Object createForKind13() {
        throw unknown(13);
    }

    public static Object createForKind14() {
        throw unknown(14);
    }

    public static Object createForKind15() {
        throw unknown(15);
    }

    public static Object createForKind16() {
        throw unknown(16);
    }

    /**
     * Returns rather than throws, so each caller can write throw unknown(n) and end its method
     * with a throw.
     */
    private static UnsupportedOperationException unknown(int kind) {
        return new UnsupportedOperationException("No factory is known for kind " + kind);
    }
}
