/*
 * Every field is fixed at construction, so the event carries the values from the moment it was
 * built, not later ones.
 */
package file.lmenc

/**
 * Main-thread progress event of a file-crypto task. Unless the handler is disposed, the event is
 * kept in pendingEvent (for a listener that attaches later) and sent to the event sink; a throwing
 * sink is ignored.
 */
class ProgressUpdate(
    private val handler: FileCryptoHandler,
    private val taskId: String,
    private val stage: String,
    private val index: Int,
    private val count: Int,
    private val done: Long,
    private val total: Long
) : Runnable {
    override fun run() {
        // Checked first, so after dispose neither pendingEvent nor the sink sees the event.
        if (handler.disposed) return
        val event = mapOf("taskId" to taskId, "stage" to stage, "index" to index, "count" to count, "done" to done, "total" to total)
        handler.pendingEvent = event
        runCatching { handler.eventSink?.success(event) }
    }
}
