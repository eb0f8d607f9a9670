/*
 * Abstract FileHolder base whose constructor only passes the file upward.
 */
package app.file;

import java.io.File;

/** Abstract file holder. */
public abstract class BaseFile extends FileHolder {
    public BaseFile(File file) {
        super(file);
    }
}
