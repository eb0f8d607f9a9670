package app.archive2

import app.task.DeletableItem
import app.task.DeleteRequest
import app.task.ImageCompressionPlugin
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Replies and follow-ups that the feature handlers post back (to the main thread, or to a
 * handler's executor). The kind picks the role; first, second and third hold what that role
 * takes, in the order its creator passes them.
 */
class MainThreadCallback(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            13 -> keepUnpromptedImage()
            4 -> replyDocumentInfo()
            5 -> replyDocumentError()
            else -> throw IllegalArgumentException("Unknown callback kind $kind")
        }
    }

    // Image compression: the delete prompt could not be launched, so the item is kept and the
    // deletion goes on with the next one (runs on ImageCompressionPlugin.executor).
    private fun keepUnpromptedImage() {
        val request = first as DeleteRequest
        val item = second as DeletableItem
        val plugin = third as ImageCompressionPlugin
        request.retained.add(item.source.name + "：没有删除权限，原图保留")
        request.index++
        request.authorizedOnce = false
        plugin.runDeletion(request)
    }

    // Extraction pickers (4201/4202): the inspected metadata, unless the handler is disposed.
    private fun replyDocumentInfo() {
        val handler = first as ExtractionHandler
        if (!handler.disposed) (second as MethodChannel.Result).success((third as Ref.ObjectRef<*>).element)
    }

    // Extraction pickers (4201/4202): the inspection failed, unless the handler is disposed.
    private fun replyDocumentError() {
        val handler = first as ExtractionHandler
        if (!handler.disposed) (second as MethodChannel.Result).error("inspection_failed", ExtractionHandler.buildErrorMessage(third as Exception), null)
    }
}
