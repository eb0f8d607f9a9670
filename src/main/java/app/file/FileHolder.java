/*
 * The start file is fixed at construction, so a step can't be moved; subclasses decide which files
 * getFile returns.
 */
package app.file;

import java.io.File;

/** A step of a file walk, started at file. */
public abstract class FileHolder {
    public final File file;

    public FileHolder(File file) {
        this.file = file;
    }

    /** The next file of this step, or null when it has no more. */
    public abstract File getFile();
}
