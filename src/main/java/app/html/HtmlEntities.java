/*
 * Decodes HTML character references. When the class loads, a static block reads name=value lines
 * from a classpath resource into a shared map and adds NewLine. entityToString then resolves
 * numeric references by parsing the code point and named ones by looking them up in the map. It
 * returns its input unchanged when neither applies.
 */
package app.html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Named HTML character references loaded from the bundled entity table. */
public abstract class HtmlEntities {
    public static final HashMap NAMED_CHARACTER_REFERENCES;

    static {
        HashMap map = new HashMap();
        // If the resource is absent, getResourceAsStream returns null. InputStreamReader then
        // throws a NullPointerException, which this catch does not handle, so class initialization
        // fails.
        InputStream stream = HtmlEntities.class.getResourceAsStream("/org/commonmark/internal/util/entities.txt");
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.isEmpty()) {
                        continue;
                    }
                    // The split is at the first '=', so "a=b=c" maps "a" to "b=c". A non-empty
                    // line without '=' gives -1 here, and substring then throws.
                    int separator = line.indexOf("=");
                    map.put(line.substring(0, separator), line.substring(separator + 1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed reading data for HTML named character references", e);
        }
        map.put("NewLine", "\n");
        NAMED_CHARACTER_REFERENCES = map;
    }

    public static String entityToString(String input) {
        // Only text wrapped in '&' and ';' is decoded, so "&amp" without the semicolon comes back
        // as is.
        if (input.startsWith("&") && input.endsWith(";")) {
            String name = input.substring(1, input.length() - 1);
            if (name.startsWith("#")) {
                String number = name.substring(1);
                int radix;
                // Decimal unless an x or X follows '#'. For example, &#x41; parses "41" in base 16
                // as 65.
                if (!number.startsWith("x") && !number.startsWith("X")) {
                    radix = 10;
                } else {
                    number = number.substring(1);
                    radix = 16;
                }
                try {
                    int codePoint = Integer.parseInt(number, radix);
                    // A code point of zero becomes the replacement character U+FFFD rather than a
                    // NUL.
                    if (codePoint == 0) {
                        return "\uFFFD";
                    }
                    return new String(Character.toChars(codePoint));
                } catch (IllegalArgumentException e) {
                    return "\uFFFD";
                }
            }
            String value = (String) NAMED_CHARACTER_REFERENCES.get(name);
            if (value != null) {
                return value;
            }
        }
        return input;
    }
}
