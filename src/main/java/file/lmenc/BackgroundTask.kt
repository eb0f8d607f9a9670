/*
 * The lists are cleared before the directory goes. runCatching swallows a failed delete, so that
 * failure never escapes run.
 */
package file.lmenc

/**
 * Cleanup on FileCryptoHandler's executor. Kind 0 (init) wipes the work directory; kinds 1
 * (dispose) and 2 (release) also forget the picked files and the verified outputs.
 */
class BackgroundTask(
    private val handler: FileCryptoHandler,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (kind != 0) {
            handler.sources.clear()
            handler.encryptedFiles.clear()
        }
        runCatching { handler.workDirectory.deleteRecursively() }
    }
}
