/*
 * Every mode runs the same steps; only mode 2 ends with an empty directory where the deleted one
 * was.
 */
package app.solrimex

/**
 * Cleanup on the split executor: closes the preview and deletes cache/pdf-split. Mode 2 (init)
 * re-creates the directory; mode 0 (release) and mode 1 (dispose) leave it deleted.
 */
class PluginTask(private val plugin: SolriMexPlugin, private val mode: Int) : Runnable {
    override fun run() {
        plugin.closeRenderer()
        plugin.getWorkDir().deleteRecursively()
        if (mode == 2) plugin.getWorkDir().mkdirs()
    }
}
