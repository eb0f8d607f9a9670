package app.archive2

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import app.encoding.ConversionPlugin
import app.encoding.TaskRunner
import app.solrimex.PdfMergeHandler
import app.solrimex.SolriMexPlugin
import app.task.DeleteRequest
import app.task.ImageCompressionPlugin
import file.lmenc.ErrorAction
import file.lmenc.ErrorResultCallback
import file.lmenc.FileCryptoHandler
import file.lmenc.ViewerRunnable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Work that the feature handlers queue on their executors (or post to the main thread). The kind
 * picks the task; first, second and third hold what that task takes, in the order its creator
 * passes them.
 */
class PendingTask(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            12 -> replyImageDeletion()
            13 -> runImageDeletion()
            14 -> removeImage()
            15 -> openImage()
            18 -> removeMergeSource()
            19 -> openMergePdf()
            22 -> openSplitPdf()
            0 -> runCompression()
            2 -> listDirectory()
            10 -> runEncodingTask()
            11 -> openEncodedText()
            8 -> runCryptoTask()
            9 -> openCryptoFile()
            else -> throw IllegalArgumentException("Unknown task kind $kind")
        }
    }

    // Image compression: the deleteOriginals reply, on the main thread unless the plugin is disposed.
    private fun replyImageDeletion() {
        val plugin = first as ImageCompressionPlugin
        if (!plugin.disposed) (second as DeleteRequest).result.success(third)
    }

    // Image compression deleteOriginals: the deletion run, on the plugin's executor.
    private fun runImageDeletion() {
        (first as ImageCompressionPlugin).runDeletion(second as DeleteRequest)
    }

    // Image compression "remove": drop the image and its output record, delete the cached copy.
    private fun removeImage() {
        val plugin = first as ImageCompressionPlugin
        val id = second as String?
        val result = third as MethodChannel.Result
        if (id != null) {
            plugin.outputsBySourceId.remove(id)
            runCatching { plugin.images.remove(id)?.image?.file?.delete() }
        }
        plugin.busy.set(false)
        plugin.mainHandler.post { if (!plugin.disposed) result.success(null) }
    }

    // Image compression "open": checked readable on the worker, opened on the main thread.
    private fun openImage() {
        val plugin = first as ImageCompressionPlugin
        val uri = second as Uri
        val exists = isReadable(plugin.activity.contentResolver, uri)
        plugin.mainHandler.post(ViewerRunnable(plugin, exists, third as MethodChannel.Result, uri, 2))
    }

    // PDF merge "remove": drop the source and delete its cached copy, then reply on the main thread.
    private fun removeMergeSource() {
        val handler = first as PdfMergeHandler
        val id = second as String?
        val result = third as MethodChannel.Result
        if (id != null) runCatching { handler.entries.remove(id)?.file?.delete() }
        handler.busy.set(false)
        handler.mainHandler.post { if (!handler.cancelled) result.success(null) }
    }

    // PDF merge "open": checked readable on the worker, opened on the main thread.
    private fun openMergePdf() {
        val handler = first as PdfMergeHandler
        val uri = second as Uri
        val exists = isReadable(handler.activity.contentResolver, uri)
        handler.mainHandler.post(ViewerRunnable(handler, exists, third as MethodChannel.Result, uri, 3))
    }

    // PDF split "open": checked readable on the worker, opened on the main thread.
    private fun openSplitPdf() {
        val plugin = first as SolriMexPlugin
        val uri = second as Uri
        val exists = isReadable(plugin.activity.contentResolver, uri)
        plugin.mainHandler.post(ViewerRunnable(plugin, exists, third as MethodChannel.Result, uri, 4))
    }

    // Archive tools: the compression job that MainActivity's 4102 branch queues on
    // ArchiveToolsHandler.executor (first = the handler, second = the PendingCompression, third =
    // the saved document's Uri).
    private fun runCompression() {
        val plugin = first as ArchiveToolsHandler
        val pending = second as PendingCompression
        val outputUri = third as Uri
        var reply: () -> Unit
        try {
            val files = ArrayList<DocumentInfo>()
            for (uri in pending.sourceUris) {
                plugin.throwIfCancelled()
                files.add(plugin.resolveFileInfo(uri))
            }
            val totalBytes = files.sumOf { it.size.coerceAtLeast(0L) }
            if (pending.archiveFormat == "tarGzip" && files.any { it.size < 0L }) {
                // A TAR header states the entry's size before its data, so every size must be known.
                reply = { ArchiveSizeCallback(pending, 2).invoke() }
            } else if (totalBytes > ArchiveToolsHandler.MAX_ARCHIVE_BYTES) {
                reply = { ArchiveSizeCallback(pending, 1).invoke() }
            } else {
                val tracker = CompressionProgressTracker(totalBytes)
                val password = pending.password?.toCharArray()
                when (pending.archiveFormat) {
                    "7z" -> plugin.writeSevenZip(outputUri, files, pending.compressionLevel, password, tracker)
                    "tarGzip" -> plugin.writeTarGzip(outputUri, files, pending.compressionLevel, tracker)
                    else -> plugin.writeZip(outputUri, files, pending.compressionLevel, password, tracker)
                }
                val saved = plugin.resolveFileInfo(outputUri)
                plugin.emitProgress(true, tracker.processedBytes, totalBytes, saved.name, "completed")
                reply = DocumentInfoCallback(pending, outputUri, saved, plugin)
            }
        } catch (e: CompressionCancelledException) {
            reply = { ArchiveSizeCallback(pending, 0).invoke() }
        } catch (e: CompressionException) {
            reply = { ArchiveSizeCallback(pending, 1).invoke() }
        } catch (e: Exception) {
            reply = { CompressionFailureCallback(pending, e, 0).invoke() }
        } finally {
            plugin.pendingSave = null
            plugin.operationRunning.set(false)
        }
        // A job that wrote no archive removes the document the save picker created.
        if (reply !is DocumentInfoCallback) {
            runCatching { DocumentsContract.deleteDocument(plugin.activity.contentResolver, outputUri) }
        }
        plugin.postResultOnMain(pending, reply)
    }

    // Extraction "listDirectory": the metadata of each child of the directory document at "uri",
    // answered on the main thread; a failure answers directory_unavailable (TaskRunnable kind 3).
    private fun listDirectory() {
        val call = first as MethodCall
        val handler = second as ExtractionHandler
        val callback = third as MethodChannel.Result
        try {
            val directory = Uri.parse(call.argument<String>("uri").orEmpty())
            val children = handler.listChildDocuments(directory).map { handler.queryMetadata(it) }
            handler.mainHandler.post { if (!handler.disposed) callback.success(children) }
        } catch (e: Exception) {
            handler.mainHandler.post(TaskRunnable(3, handler, callback))
        }
    }

    // Text encoding startTask: runs the job on ConversionPlugin.EXECUTOR and answers on the main
    // thread unless the plugin is disposed; a failure answers through TaskRunner kind 0.
    private fun runEncodingTask() {
        val plugin = first as ConversionPlugin
        val result = third as MethodChannel.Result
        // busy is cleared before the answer is posted, so the next call is not refused as busy.
        val reply: () -> Any = try {
            val value = (second as () -> Any?).invoke();
            { result.success(value) }
        } catch (e: Exception) {
            TaskRunner(result, plugin, e, 0)
        } finally {
            plugin.busy.set(false)
        }
        plugin.mainHandler.post { if (!plugin.disposed) reply() }
    }

    // Text encoding "open": checked readable on the worker, opened on the main thread.
    private fun openEncodedText() {
        val plugin = first as ConversionPlugin
        val uri = second as Uri
        val exists = isReadable(plugin.activity.contentResolver, uri)
        plugin.mainHandler.post(ViewerRunnable(plugin, exists, third as MethodChannel.Result, uri, 1))
    }

    // File crypto enqueueTask: runs the job on FileCryptoHandler.executor and answers on the main
    // thread unless the handler is disposed; a failure answers through ErrorResultCallback, running
    // out of memory through ErrorAction. busy is cleared before the answer is posted.
    private fun runCryptoTask() {
        val handler = first as FileCryptoHandler
        val result = third as MethodChannel.Result
        val reply: () -> Any? = try {
            val value = (second as () -> Any?).invoke();
            { result.success(value) }
        } catch (e: Exception) {
            ErrorResultCallback(result, handler, e, 1)
        } catch (e: OutOfMemoryError) {
            ErrorAction(result, 0)
        } finally {
            handler.busy.set(false)
        }
        handler.mainHandler.post { if (!handler.disposed) reply() }
    }

    // File crypto "open": checked readable on the worker, opened on the main thread.
    private fun openCryptoFile() {
        val handler = first as FileCryptoHandler
        val uri = second as Uri
        val exists = isReadable(handler.resolver, uri)
        handler.mainHandler.post(ViewerRunnable(handler, exists, third as MethodChannel.Result, uri, 0))
    }

    // The "open" tasks' check, on the worker: the document still opens for reading.
    private fun isReadable(resolver: ContentResolver, uri: Uri): Boolean =
        runCatching { resolver.openInputStream(uri)?.use { true } ?: false }.getOrDefault(false)
}
