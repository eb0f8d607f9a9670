/*
 * Shared utilities: a reusable empty Object array, a system-property read that falls back to a
 * Supplier, and a null-tolerant emptiness check for arrays of any element type.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.function.Supplier;

public abstract class CommonUtils {
    public static final Object[] EMPTY_ARRAY;

    static {
        EMPTY_ARRAY = new Object[0];
    }

    public static String getPropertyOrDefault(String key, Supplier supplier) {
        String value;
        try {
            // Reading the field makes sure DiacriticPatterns is initialized.
            int none = DiacriticPatterns.NONE;
            // The supplier is used for an empty key, for a property that is unset or empty, and
            // when a SecurityException blocks the read.
            if (key.length() == 0) {
                return (String) supplier.get();
            } else {
                value = System.getProperty(key);
                if (value == null || value.length() == 0) {
                    return (String) supplier.get();
                }
                return value;
            }
        } catch (SecurityException e) {
            return (String) supplier.get();
        }
    }

    public static boolean isEmptyArray(Object obj) {
        // Null counts as empty. A non-array argument makes Array.getLength throw an
        // IllegalArgumentException.
        int length = obj != null ? Array.getLength(obj) : 0;
        return length == 0;
    }
}
