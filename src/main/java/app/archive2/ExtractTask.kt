package app.archive2

import android.net.Uri
import kotlin.jvm.internal.Ref

class ExtractTask(
    val handler: ExtractionHandler,
    val taskId: String,
    val sourceUri: Uri?,
    val targetUri: Uri?,
    val password: CharArray?,
    val outputName: String?,
    val callback: i2.j_2
) : Runnable {

    override fun run() {
        val extractor = ArchiveExtractor(handler, taskId, sourceUri!!, targetUri!!, password, outputName)
        val action = Ref.ObjectRef<Any?>()
        val result = Ref.ObjectRef<Map<*, *>?>()
        try {
            val map = extractor.extract()
            result.element = map
            action.element = MapResultCallback(callback, map, 0)
        } catch (e: Exception) {
            val partial = extractor.hasPartialOutput()
            // An interrupt counts as cancellation even when the flag is not set, so the cancel
            // message is shown instead of an error.
            val cancelled = handler.cancelled.get() || e is InterruptedException
            val message = if (cancelled) "解压已取消" else ExtractionHandler.describeError(e)
            action.element = ExtractFailureCallback(callback, cancelled, handler, e, password, message, partial)
        } finally {
            if (password != null) {
                // Runs on success and on failure alike.
                s2.g.m(password)
            }
            // A failure to remove the temp directory is ignored so it cannot replace the real
            // outcome.
            runCatching { A2.j_2.Z(extractor.tempDir) }
            // The state is reset before the result is posted, so a new extraction can start once
            // the callback runs.
            handler.activeTaskId = ""
            handler.extracting.set(false)
        }
        handler.mainHandler.post(WebViewCallbackTask(handler, result, action, taskId, 0))
    }
}
