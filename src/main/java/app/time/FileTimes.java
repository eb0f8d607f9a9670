/*
 * Builds a FileTime from the given Instant without returning it.
 */
package app.time;

import java.nio.file.attribute.FileTime;
import java.time.Instant;

public abstract class FileTimes {
    public static void toFileTime(Instant instant) {
        FileTime.from(instant);
    }
}
