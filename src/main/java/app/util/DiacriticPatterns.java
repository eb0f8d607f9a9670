package app.util;

import java.util.regex.Pattern;

/** Compiles the combining-diacritics pattern when the class is loaded. */
public abstract class DiacriticPatterns {
    public static final int NONE;

    static {
        NONE = 0;
        // The compiled pattern is not kept; loading the class only triggers compilation.
        Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    }
}
