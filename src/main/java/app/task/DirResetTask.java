package app.task;

import kotlin.io.FilesKt;

// Action 0 recreates the cache directory empty; the others also clear the in-memory job state.
public final class DirResetTask implements Runnable {
    public final int action;
    public final ImageCompressionPlugin plugin;

    public DirResetTask(ImageCompressionPlugin plugin, int action) {
        this.action = action;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                {
                    ImageCompressionPlugin target = plugin;
                    FilesKt.deleteRecursively(target.cacheDir());
                    // Recreated right after deletion so that later writes into the cache directory
                    // find it.
                    target.cacheDir().mkdirs();
                    return;
                }
            case 1:
                {
                    ImageCompressionPlugin target = plugin;
                    target.getImages().clear();
                    target.getOutputsBySourceId().clear();
                    // Unlike action 0, the directory is not recreated.
                    FilesKt.deleteRecursively(target.cacheDir());
                    return;
                }
            // Any action other than 0 or 1 does the same as action 1.
            default:
                {
                    ImageCompressionPlugin target = plugin;
                    target.getImages().clear();
                    target.getOutputsBySourceId().clear();
                    FilesKt.deleteRecursively(target.cacheDir());
                    return;
                }
        }
    }
}
