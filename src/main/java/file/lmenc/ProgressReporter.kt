/*
 * A per-file progress callback that adds the file's index, the item count and the stage read at
 * each call, then passes everything to postProgress.
 */
package file.lmenc

class ProgressReporter(
    private val handler: FileCryptoHandler,
    private val taskId: String,
    private val stage: () -> String,
    private val index: Int,
    private val items: List<*>
) : (Long, Long) -> Unit {
    override fun invoke(current: Long, total: Long) {
        val currentStage = stage()
        handler.postProgress(current, total, index, items.size, taskId, currentStage)
    }
}
