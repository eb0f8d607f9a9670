/*
 * Runs either a file conversion or a PDF merge on a worker thread, chosen by the kind fixed in the
 * constructor. The merge path checks the selected source entries, appends them into one document,
 * writes it to a temp file, reopens that file to check every page, then copies it into a new
 * document under the output tree. Progress is reported in the phases preparing, merging, writing,
 * validating and saving, and throwIfCancelled is checked between steps and inside loops. The
 * finally block deletes the temp file and clears the handler's busy flag before the result is
 * posted to the main thread.
 */
package app.convert

import android.net.Uri
import android.provider.DocumentsContract
import app.archive2.MapResultCallback
import app.solrimex.ErrorResult
import app.solrimex.MergeException
import app.solrimex.PdfMergeHandler
import app.archive2.TaskRunnable
import app.solrimex.StreamWriter
import io.flutter.plugin.common.MethodChannel
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Kind 0 means conversion and 1 means merge; run and merge cast target and payload according to
 * that kind.
 */
class MergeTask private constructor(
    private val kind: Int, private val target: Any?, private val uri: Uri,
    private val fileName: String, private val payload: Any?,
    private val taskId: String, private val callback: MethodChannel.Result
) : Runnable {
    /**
     * The merge form stores the source id list as payload.
     */
    constructor(
        target: PdfMergeHandler, sourceIds: List<String>, outputTree: Uri,
        outputName: String, taskId: String, callback: MethodChannel.Result
    ) : this(1, target, outputTree, outputName, sourceIds, taskId, callback)

    constructor(
        target: FileConversionPlugin, treeUri: Uri, taskId: String,
        options: ConversionOptions, sourceToken: String, callback: MethodChannel.Result
    ) : this(0, target, treeUri, taskId, options, sourceToken, callback)

    override fun run() {
        if (kind == 0) {
            // Kind 0 hands all work to runConversion; every other kind merges.
            FileConversionPlugin.runConversion(target as FileConversionPlugin, uri, fileName, payload as ConversionOptions, taskId, callback)
        } else merge()
    }

    @Suppress("UNCHECKED_CAST")
    private fun merge() {
        val handler = target as PdfMergeHandler
        val activity = handler.activity
        val tempDir = handler.getTempDir()
        val output = File(tempDir, "merged-" + UUID.randomUUID() + ".pdf")
        var savedUri: Uri? = null
        // Holds the callback object built by the try or by a catch; it is posted only after
        // finally has run.
        val result: Any? = try {
            handler.throwIfCancelled()
            val sourceIds = payload as List<String>
            // Allows 2 to 20 ids with no duplicates; for example [a, b, a] gives a set of size 2
            // against a list of 3 and is rejected.
            if (sourceIds.size < 2 || sourceIds.size >= 21 || LinkedHashSet(sourceIds).size != sourceIds.size) {
                throw MergeException("请至少选择两个不同的 PDF")
            }
            // Any id missing from entries aborts the merge before a file is opened.
            val sources = sourceIds.map { handler.entries[it] ?: throw MergeException("所选文件已失效，请重新选择") }
            // The page total serves the limit check, the progress denominators and the page count
            // expected after reopening.
            val totalPages = sources.sumOf { it.pages }
            if (totalPages > PdfMergeHandler.maxPages) throw MergeException("所选 PDF 超过合并限制")
            val totalBytes = sources.sumOf { it.file.length() }
            if (totalBytes > PdfMergeHandler.maxTotalBytes) throw MergeException("所选 PDF 超过合并限制")
            // Fails before any merging work if the output tree is not writable.
            PdfMergeHandler.requireWritableDirectory(handler.queryMetadata(uri))
            val safeName = PdfMergeHandler.normalizeOutputName(fileName)
            handler.reportProgress(taskId, "preparing", 0, 0)
            val merger = PDFMergerUtility()
            // The directory is recreated before each load because the mixed memory setting may
            // spill scratch data into it.
            tempDir.mkdirs()
            PDDocument(openOptions(tempDir)).use { merged ->
                var mergedPages = 0
                for (source in sources) {
                    handler.throwIfCancelled()
                    tempDir.mkdirs()
                    PDDocument.load(source.file, openOptions(tempDir)).use { part ->
                        PdfMergeHandler.checkPdfMergeable(part)
                        // Compares against the page count recorded for the entry, so a file that
                        // changed since it was imported is refused.
                        if (part.numberOfPages != source.pages) throw MergeException("源文件页数发生变化，请重新导入")
                        merger.appendDocument(merged, part)
                    }
                    // With sources of 3 and 5 pages, this reports 3/8 and then 8/8.
                    mergedPages += source.pages
                    handler.reportProgress(taskId, "merging", mergedPages, totalPages)
                }
                handler.throwIfCancelled()
                handler.reportProgress(taskId, "writing", 0, 0)
                BufferedOutputStream(FileOutputStream(output), 8192).use { out ->
                    merged.save(StreamWriter(handler, out))
                }
            }
            handler.throwIfCancelled()
            handler.reportProgress(taskId, "validating", 0, totalPages)
            tempDir.mkdirs()
            // Reopens the saved bytes from disk, so validation checks the written file rather than
            // the in-memory document.
            PDDocument.load(output, openOptions(tempDir)).use { reopened ->
                if (reopened.numberOfPages != totalPages) throw MergeException("合并结果页数不一致，未保存输出文件")
                var validated = 0
                for (page in reopened.pages) {
                    handler.throwIfCancelled()
                    val size = page.mediaBox
                    if (size.width <= 0f || size.height <= 0f) throw MergeException("合并结果包含无效页面")
                    // Reads each page's resources and streams its content to the end, so a page
                    // that cannot be read fails here, before anything is saved.
                    page.resources
                    page.contents.use { contents ->
                        val buf = ByteArray(16 * 1024)
                        var n = 0L
                        while (true) {
                            handler.throwIfCancelled()
                            val len = contents.read(buf)
                            if (len < 0) break
                            n += len
                            // Stops once a single page's content stream passes 300 MiB (314572800
                            // bytes).
                            if (n > 314572800L) throw MergeException("页面内容过于复杂，已停止合并")
                        }
                    }
                    validated += 1
                    handler.reportProgress(taskId, "validating", validated, totalPages)
                }
            }
            if (output.length() <= 0L) throw MergeException("合并结果为空")
            handler.throwIfCancelled()
            handler.reportProgress(taskId, "saving", 0, output.length())
            val newUri = DocumentsContract.createDocument(
                activity.contentResolver, uri, "application/pdf", handler.uniqueOutputName(uri, safeName)
            ) ?: throw MergeException("无法创建输出文件，请检查目录授权")
            // Set right after creation, so any later failure lets cleanupOutput remove the partial
            // document.
            savedUri = newUri
            val out = activity.contentResolver.openOutputStream(newUri, "w") ?: throw MergeException("无法写入输出位置")
            // Reuses the stream if it is already buffered; the loop returns the total number of
            // bytes copied.
            val written = (out as? BufferedOutputStream ?: BufferedOutputStream(out, 8192)).use { buffered ->
                BufferedInputStream(FileInputStream(output), 8192).use { input ->
                    val buf = ByteArray(65536)
                    var n = 0L
                    while (true) {
                        handler.throwIfCancelled()
                        val len = input.read(buf)
                        if (len < 0) break
                        buffered.write(buf, 0, len)
                        n += len
                        handler.reportProgress(taskId, "saving", n, output.length())
                    }
                    n
                }
            }
            val metadata = handler.queryMetadata(newUri)
            // The provider's size is compared only when it is non-negative; a size of -1 skips
            // that part of the check.
            if (written != output.length() || (metadata["size"] as Long >= 0L && metadata["size"] as Long != written)) {
                throw MergeException("输出文件保存不完整")
            }
            // Reads one byte to confirm the saved document is readable and not empty.
            activity.contentResolver.openInputStream(newUri)?.use { if (it.read() < 0) throw MergeException("保存后文件为空") }
                ?: throw MergeException("保存后无法读取结果")
            handler.throwIfCancelled()
            // The added size, pages and sourceCount entries override any matching keys from the
            // metadata.
            MapResultCallback(
                callback,
                metadata + mapOf("size" to written, "pages" to totalPages, "sourceCount" to sources.size),
                1
            )
        } catch (e: OutOfMemoryError) {
            // Memory exhaustion gets its own callback; both catch paths first try to delete a
            // partially saved output.
            MemoryLimitCallback(callback, cleanupOutput(handler, savedUri), 1)
        } catch (error: Exception) {
            ErrorResult(callback, handler, error, cleanupOutput(handler, savedUri), 0)
        } finally {
            // A failure to delete the temp file is ignored so the busy flag is still cleared.
            runCatching { output.delete() }
            handler.busy.set(false)
        }
        handler.mainHandler.post(TaskRunnable(7, handler, Ref.ObjectRef<Any?>().apply { element = result }))
    }

    // Removes a partially saved output document; true when it is still left behind.
    private fun cleanupOutput(handler: PdfMergeHandler, outputUri: Uri?): Boolean = outputUri?.let {
        // Returns true when deleteDocument reports false or throws; returns false when no document
        // was created.
        runCatching { !DocumentsContract.deleteDocument(handler.activity.contentResolver, it) }.getOrDefault(true)
    } ?: false

    /**
     * Keeps up to the first bound in main memory and spills the rest to temp files in tempDir, up
     * to the second bound.
     */
    private fun openOptions(tempDir: File): MemoryUsageSetting = MemoryUsageSetting.setupMixed(16777216L, 314572800L).setTempDir(tempDir)
}
