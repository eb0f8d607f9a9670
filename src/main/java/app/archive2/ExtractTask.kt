/*
 * Runs one archive extraction on a worker thread and posts its outcome to the main thread. Success
 * stores the result map and a success callback in Refs. Failure rolls back and builds a reporter
 * carrying the cancelled flag, message and partial result. In every case the password is wiped,
 * the temp directory deleted and the handler freed before WebViewCallbackTask kind 0 runs.
 */
package app.archive2

import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class ExtractTask(
    val handler: ExtractionHandler,
    val taskId: String,
    val sourceUri: Uri,
    val targetUri: Uri,
    val password: CharArray?,
    val policy: String,
    val callback: MethodChannel.Result
) : Runnable {

    override fun run() {
        val extractor = ArchiveExtractor(handler, taskId, sourceUri, targetUri, password, policy)
        val action = Ref.ObjectRef<Any?>()
        val result = Ref.ObjectRef<Map<*, *>?>()
        try {
            val map = extractor.extract()
            result.element = map
            action.element = MapResultCallback(callback, map, 0)
        } catch (e: Exception) {
            val partial = extractor.rollback()
            // An InterruptedException counts as cancellation even when taskCancelled is false.
            val cancelled = handler.taskCancelled.get() || e is InterruptedException
            val message = if (cancelled) "解压已取消" else ExtractionHandler.buildErrorMessage(e)
            action.element = ExtractionResultReporter(callback, cancelled, handler, e, password, message, partial)
        } finally {
            if (password != null) {
                // The caller's password array is zeroed after every run, successful or not.
                password.fill('\u0000')
            }
            runCatching { extractor.tempDir.deleteRecursively() }
            handler.taskId = ""
            handler.busy.set(false)
        }
        handler.mainHandler.post(WebViewCallbackTask(handler, result, action, taskId, 0))
    }
}
