package app.file;

import java.io.File;

/** File holder that can only be handed out once. */
public final class OneShotFile extends FileHolder {
    /**
     * Set by the first getFile call; once true, every later call returns null.
     */
    public boolean consumed;

    public OneShotFile(File file) {
        super(file);
    }

    /** Returns the underlying file only on the first call. */
    @Override
    public final File getFile() {
        if (consumed) {
            return null;
        }
        consumed = true;
        return file;
    }
}
