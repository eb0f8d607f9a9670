/*
 * Deletes a FileConversionPlugin's cache directory recursively when run, with the mode fixed at
 * construction deciding whether the converter's source fields are reset first and whether the
 * directory is made again.
 */
package app.convert;

import kotlin.io.FilesKt;

public final class CleanupTask implements Runnable {
    public final int mode;
    public final FileConversionPlugin converter;

    public CleanupTask(FileConversionPlugin converter, int mode) {
        super();
        this.mode = mode;
        this.converter = converter;
    }

    @Override
    public void run() {
        // Mode 1 clears source, and mode 0 also sets sourceToken to "". Any other mode keeps both and
        // recreates the emptied directory.
        switch (mode) {
            case 1:
                converter.source = null;
                FilesKt.deleteRecursively(converter.cacheDirectory());
                break;
            case 0:
                converter.source = null;
                converter.sourceToken = "";
                FilesKt.deleteRecursively(converter.cacheDirectory());
                break;
            default:
                FilesKt.deleteRecursively(converter.cacheDirectory());
                // mkdirs runs only after the delete, so in the default branch the directory exists
                // and is empty when run returns.
                converter.cacheDirectory().mkdirs();
                break;
        }
    }
}
