/*
 * Example: values(3) gives {1, 2, 3}; values(0) gives an empty array; a negative count throws
 * NegativeArraySizeException.
 */
package util;

/** Codes of an enum whose constants are numbered from 1. */
public final class FlagUtils {
    /** The codes of an enum of count constants: 1 to count. */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}
