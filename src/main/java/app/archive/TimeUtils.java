/*
 * Converts an Instant to an NIO FileTime for use with file attribute APIs.
 */
package app.archive;

import java.nio.file.attribute.FileTime;
import java.time.Instant;

/** File time conversions. */
public abstract class TimeUtils {
    public static FileTime toFileTime(Instant instant) {
        return FileTime.from(instant);
    }
}
