/*
 * Runs one of three cache resets for ImageCompressionPlugin as a Runnable. The action fixed at
 * construction decides whether the cache directory is rebuilt, or deleted and left absent along
 * with the plugin's image and output collections. Action 1 and the default case do exactly the
 * same work.
 */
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
                    // The result of deleteRecursively is ignored. mkdirs then creates the
                    // directory and any missing parents, so the directory exists afterwards unless
                    // mkdirs itself fails.
                    FilesKt.deleteRecursively(plugin.cacheDir());
                    plugin.cacheDir().mkdirs();
                    return;
                }
            case 1:
                {
                    // The collections are cleared before the files go. Unlike action 0, the
                    // directory is not recreated, so it stays absent afterwards.
                    plugin.getImages().clear();
                    plugin.getOutputsBySourceId().clear();
                    FilesKt.deleteRecursively(plugin.cacheDir());
                    return;
                }
            default:
                {
                    plugin.getImages().clear();
                    plugin.getOutputsBySourceId().clear();
                    // These are the same steps as action 1.
                    FilesKt.deleteRecursively(plugin.cacheDir());
                    return;
                }
        }
    }
}
