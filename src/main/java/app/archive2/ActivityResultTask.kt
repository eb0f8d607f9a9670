/*
 * Finishes a picker result or a metadata request on a worker thread and hands the outcome to the
 * main thread. run dispatches on kind. Kind 0 queries a document's metadata through
 * ExtractionHandler. Kind 1 passes picked images or an output directory to ImageCompressionPlugin.
 * Other kinds pass picked PDFs or an output directory to PdfMergeHandler. Each path stores a
 * success or failure callback in a Ref and posts a Runnable to the owner's mainHandler, which
 * answers the MethodChannel result there.
 */
package app.archive2

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import app.convert.MemoryLimitCallback
import app.plugin.PluginException
import app.encoding.TaskRunner
import app.solrimex.MergeException
import app.solrimex.PdfMergeHandler
import app.task.CallbackRunnable
import app.task.ImageCompressionPlugin
import app.task.ImportFailureReporter
import file.lmenc.ErrorAction
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import java.io.IOException

/**
 * kind selects the job. 0 inspects archive metadata, 1 handles an image or output-directory pick,
 * and any other value handles a PDF pick.
 */
class ActivityResultTask private constructor(
    val kind: Int,
    val request: Int,
    val left: Any?,
    val right: Any?,
    val callback: MethodChannel.Result
) : Runnable {

    /**
     * This constructor always selects the metadata inspection with kind 0.
     */
    constructor(request: Int, source: Uri, handler: ExtractionHandler, callback: MethodChannel.Result) :
        this(0, request, source, handler, callback)

    /**
     * Stores target in left and intent in right, and run casts them back by kind. So target must
     * be an ImageCompressionPlugin for kind 1 and a PdfMergeHandler for any kind other than 0 or
     * 1.
     */
    constructor(target: Any, request: Int, intent: Intent, callback: MethodChannel.Result, kind: Int) :
        this(kind, request, target, intent, callback)

    override fun run() {
        when (kind) {
            0 -> runMetadataInspection(request, left as Uri, right as ExtractionHandler, callback)
            1 -> runOutputSelection()
            else -> runPdfMerge()
        }
    }

    private fun runMetadataInspection(
        request: Int,
        source: Uri,
        handler: ExtractionHandler,
        callback: MethodChannel.Result
    ) {
        try {
            var uri: Uri = source
            // For request 4202 the URI is a tree, and it is turned into the document URI of the
            // tree's root so the metadata query sees the picked directory itself.
            if (request == 4202) {
                uri = DocumentsContract.buildDocumentUriUsingTree(
                    uri, DocumentsContract.getTreeDocumentId(uri)
                )
            }
            // The Ref lets the map be replaced below by an extended copy, and MainThreadCallback
            // reads whichever map it holds when it runs.
            val info = Ref.ObjectRef<Map<String, Any?>>()
            val metadata = handler.queryMetadata(uri)
            info.element = metadata
            if (request == 4201) {
                // A missing or non-Long size entry makes this cast throw, and the catch below
                // reports that like any other failure.
                val size = metadata["size"] as Long
                // The limit is 2^31 bytes: a size of 2147483648 passes and 2147483649 throws.
                if (size > 2147483648L) {
                    throw IOException("压缩包不能超过 2 GB")
                }
                val encrypted = handler.needsPassword(uri)
                info.element = info.element + ("encrypted" to encrypted)
            }
            handler.mainHandler.post(MainThreadCallback(handler, callback, info, 4))
        } catch (e: Exception) {
            handler.mainHandler.post(MainThreadCallback(handler, callback, e, 5))
        }
    }

    private fun runOutputSelection() {
        val plugin = left as ImageCompressionPlugin
        // Only Exception and OutOfMemoryError are caught below, so any other Error leaves outcome
        // unset and escapes before the post.
        val outcome = Ref.ObjectRef<(() -> Any?)?>()

        try {
            try {
                // check runs before the intent is read, so a failure here skips all picking work
                // and is reported by the Exception branch.
                plugin.check()
                val payload = right as Intent
                val result = if (request == 4602) {
                    val treeUri = payload.data ?: throw PluginException("未取得输出目录")
                    // Keeps only the read and write grant bits of the returned intent, since those
                    // are the flags takePersistableUriPermission takes.
                    val grantedFlags = payload.flags and (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    // A failure to persist the grant is ignored, and the directory is still
                    // queried and checked.
                    runCatching {
                        plugin.activity.contentResolver.takePersistableUriPermission(
                            treeUri, grantedFlags
                        )
                    }
                    val info = plugin.queryDocument(
                        DocumentsContract.buildDocumentUriUsingTree(
                            treeUri, DocumentsContract.getTreeDocumentId(treeUri)
                        )
                    )
                    ImageCompressionPlugin.requireWritableDirectory(info)
                    info
                } else {
                    // LinkedHashSet keeps pick order and drops repeats, so a URI present both in
                    // clipData and in data is passed once.
                    val uriSet = LinkedHashSet<Uri>()
                    val clip = payload.clipData
                    if (clip != null) {
                        // Up to 20 clip items are accepted. With 21, this throws before any URI is
                        // collected.
                        if (clip.itemCount > 20) {
                            throw PluginException("每次最多选择 20 张图片")
                        }

                        var index = 0
                        val count = clip.itemCount
                        while (index < count) {
                            uriSet.add(clip.getItemAt(index).uri)
                            ++index
                        }
                    }

                    val single = payload.data
                    if (single != null) {
                        uriSet.add(single)
                    }
                    plugin.addImages(uriSet)
                }

                outcome.element = MapResultCallback(callback, result, 4)
            } catch (e: Exception) {
                outcome.element = ImportFailureReporter(callback, plugin, e, 0)
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own branch for
                // the channel still to be answered.
                outcome.element = ErrorAction(callback, 2)
            }
        } finally {
            // busy is cleared in finally so a failed pick still frees the plugin. It is cleared
            // before the post, so a new request can start before the callback runs.
            plugin.busy.set(false)
        }

        plugin.mainHandler.post(CallbackRunnable(plugin, outcome, 0))
    }

    private fun runPdfMerge() {
        val handler = left as PdfMergeHandler
        val outcome = Ref.ObjectRef<Any?>()

        try {
            try {
                // Checked before the intent is cast, so a cancelled merge never reads the picked
                // URIs.
                handler.throwIfCancelled()
                val payload = right as Intent
                if (request == 4402) {
                    val treeUri = payload.data ?: throw MergeException("未取得输出目录", 0)
                    val grantedFlags = payload.flags and (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )

                    runCatching {
                        handler.activity.contentResolver.takePersistableUriPermission(
                            treeUri,
                            grantedFlags
                        )
                    }

                    val info = handler.queryMetadata(
                        DocumentsContract.buildDocumentUriUsingTree(
                            treeUri,
                            DocumentsContract.getTreeDocumentId(treeUri)
                        )
                    )
                    PdfMergeHandler.requireWritableDirectory(info)
                    outcome.element = MapResultCallback(callback, info, 7)
                } else {
                    val uriSet = LinkedHashSet<Uri>()
                    val clip = payload.clipData
                    if (clip != null) {
                        if (clip.itemCount > 20) {
                            throw MergeException("每次最多选择 20 个 PDF", 0)
                        }

                        var index = 0
                        val count = clip.itemCount
                        while (index < count) {
                            uriSet.add(clip.getItemAt(index).uri)
                            ++index
                        }
                    }

                    val single = payload.data
                    if (single != null) {
                        uriSet.add(single)
                    }

                    // mergeFiles gets the URIs in pick order without repeats, and its result is
                    // what the channel receives.
                    val mergeResult = handler.mergeFiles(uriSet)
                    outcome.element = MapResultCallback(callback, mergeResult, 8)
                }
            } catch (e: Exception) {
                outcome.element = TaskRunner(callback, handler, e, 2)
            } catch (e: OutOfMemoryError) {
                outcome.element = MemoryLimitCallback(callback, false, 1)
            }
        } finally {
            handler.busy.set(false)
        }

        // TaskRunnable kind 7 reads outcome on the main thread, after busy has already been
        // cleared above.
        handler.mainHandler.post(TaskRunnable(7, handler, outcome))
    }
}
