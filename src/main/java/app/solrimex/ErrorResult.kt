/*
 * Builds the Flutter error reply for a failed merge or split. handler is cast by kind, so kind 0
 * needs a PdfMergeHandler and any other kind a SolriMexPlugin; otherwise invoke throws
 * ClassCastException.
 */
package app.solrimex

import io.flutter.plugin.common.MethodChannel

/**
 * Error reply for a failed merge (kind 0) or split (kind 1): "cancelled" once a cancel was
 * requested, else the job's failure code, with the handler's message and, when created documents
 * could not be removed, a note about them.
 */
class ErrorResult(
    private val result: MethodChannel.Result,
    private val handler: Any,
    private val error: Exception,
    private val leftBehind: Boolean,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        val suffix = if (leftBehind) "。部分未完成文件无法清理，请检查输出目录" else ""
        if (kind == 0) {
            val merge = handler as PdfMergeHandler
            // Read when the reply is sent, so a cancel requested before then reports cancelled
            // even if the job failed another way.
            val code = if (merge.cancelRequested.get()) "cancelled" else "merge_failed"
            result.error(code, merge.errorMessage(error) + suffix, null)
        } else {
            val split = handler as SolriMexPlugin
            val code = if (split.cancelRequested.get()) "cancelled" else "split_failed"
            result.error(code, split.errorMessage(error) + suffix, null)
        }
    }
}
