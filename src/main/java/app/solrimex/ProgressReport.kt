/*
 * done and total are typed Number, so Int and Long counts both go into the event map unchanged.
 */
package app.solrimex

/**
 * Main-thread merge progress event. A cancelled handler drops it; otherwise it is kept in
 * pendingEvent (for a listener that attaches later) and sent to the event sink.
 */
class ProgressReport(
    private val handler: PdfMergeHandler,
    private val taskId: String,
    private val phase: String,
    private val done: Number,
    private val total: Number
) : Runnable {
    override fun run() {
        if (handler.cancelled) return
        val event = mapOf("taskId" to taskId, "phase" to phase, "done" to done, "total" to total)
        handler.pendingEvent = event
        // A throwing sink is ignored, so it can't break the main thread.
        runCatching { handler.eventSink?.success(event) }
    }
}
