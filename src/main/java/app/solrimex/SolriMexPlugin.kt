/*
 * Bridges a Flutter method channel and event channel to a PDF splitting workflow built on PDFBox
 * and the Android Storage Access Framework. onMethodCall either starts a system picker or queues
 * open, preview, split and release work on one shared single-thread executor, so that work runs
 * one task at a time, in order. runSplit checks the open session and the requested ranges, writes
 * each range to a temporary file, reloads each file to check it, then copies the files into a new
 * folder under the chosen directory and posts the outcome to the main thread. The busy flag admits
 * one picker or split at a time. cancelRequested and cancelled are polled by checkNotCancelled
 * between steps, so a running split stops with an exception.
 */
package app.solrimex

import app.bridge.CallbackRouter
import android.content.Intent
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.telvator.lmatgf.MainActivity
import app.maintenance.CacheFlags
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import com.tom_roush.pdfbox.pdmodel.PDDocument
import app.archive2.MapResultCallback
import app.archive2.PendingTask
import app.archive2.TaskRunnable
import app.convert.MemoryLimitCallback
import app.convert.RenderTask
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName

class SolriMexPlugin(val activity: MainActivity, messenger: CallbackRouter) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    val methodChannel = MethodChannel(messenger, "examplevendor/pdf_split")
    val eventChannel = EventChannel(messenger, "examplevendor/pdf_split/events")
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by launchPicker and by the split call, and cleared by runSplit in its finally block.
     * Until then a second split or picker is refused with "busy".
     */
    val busy = AtomicBoolean(false)
    /**
     * Cleared when each split or picker starts. It is set by a cancel whose id matches, by release
     * and by dispose, and checkNotCancelled reads it.
     */
    val cancelRequested = AtomicBoolean(false)
    /**
     * Volatile because the main thread writes it while the executor thread may be running; cancel
     * compares against it.
     */
    @Volatile var currentTaskId = ""
    var eventSink: EventChannel.EventSink? = null
    var pendingResult: MethodChannel.Result? = null
    /**
     * Replayed to a listener as soon as it subscribes in onListen, so an event stored before the
     * subscription is not lost.
     */
    var pendingEvent: Any? = null

    /**
     * Set only by dispose and never cleared here, so after disposal every checkNotCancelled call
     * fails and errorMessage reports cancellation.
     */
    @Volatile var cancelled = false
    var renderer: PdfRenderer? = null
    var currentDocument: PdfSession? = null

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // Queued on the same executor as all other work, so it runs before any call made after
        // construction.
        executor.execute(PluginTask(this, 2))
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        val event = pendingEvent
        if (event != null) events?.success(event)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // While CacheFlags.cleaning is set, only the listed method names reach the when below.
        // Every other call fails at once with a maintenance_busy error.
        if (CacheFlags.cleaning.get() && call.method !in listOf("cancel", "cancelCompression", "release", "secure")) { result.error("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null); return }
        when (call.method) {
            "pickFile" -> launchPicker(false, result)
            "pickDirectory" -> launchPicker(true, result)
            "open" -> {
                // A missing uri argument parses the empty string. result is handed to the
                // PendingTask, and this branch does not reply.
                val uri = Uri.parse(call.argument<String>("uri") ?: "")
                executor.execute(PendingTask(this, uri, result, 22))
            }
            "preview" -> {
                val id = call.argument<String>("id")
                val pageNumber = call.argument<Int>("page") ?: 0
                // The width defaults to 220 and is clamped into 100..1000, so 50 becomes 100 and
                // 2000 becomes 1000. A missing page becomes 0 and a missing id becomes an empty
                // string.
                val width = (call.argument<Int>("width") ?: 220).coerceIn(100, 1000)
                executor.execute(RenderTask(this, pageNumber, id ?: "", width, result))
            }
            "split" -> {
                // compareAndSet checks and claims the flag in one step, so two split calls
                // arriving together cannot both start.
                if (!busy.compareAndSet(false, true)) { result.error("busy", "请等待当前操作结束", null); return }
                val id = call.argument<String>("id")
                val groups = call.argument<List<Any?>>("groups") ?: emptyList()
                val directory = Uri.parse(call.argument<String>("directory") ?: "")
                val namingMode = call.argument<String>("naming") ?: "sequence"
                val mode = call.argument<String>("mode") ?: "ranges"
                val taskId = call.argument<String>("taskId") ?: ""
                // Recorded before the work is queued, so a cancel for this id that arrives while
                // the split still waits in the queue already matches. Resetting cancelRequested
                // also drops any earlier cancel request.
                currentTaskId = taskId
                cancelRequested.set(false)
                executor.execute {
                    runSplit(groups, directory, taskId, mode, id, namingMode, result)
                }
            }
            "cancel" -> {
                // A cancel for another or stale task id is ignored, yet the call still replies
                // with success.
                if (call.argument<String>("taskId") == currentTaskId) cancelRequested.set(true)
                result.success(null)
            }
            "release" -> { cancelRequested.set(true); executor.execute(PluginTask(this, 0)); result.success(null) }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs on the executor thread and never replies directly. Every path stores a callback in
     * finish, and a single TaskRunnable posts it to the main thread after the finally block. By
     * the time the caller hears back, busy is cleared and the work directory is gone.
     */
    fun runSplit(groups: List<Any?>, directory: Uri, taskId: String, mode: String, documentId: String?, namingMode: String, result: MethodChannel.Result) {
        // Each split gets its own randomly named directory under the work directory, so leftovers
        // from one run cannot be taken for parts of another.
        val workDirectory = File(getWorkDir(), "output-" + UUID.randomUUID())
        // Holds every document created in the user's folder, in creation order, so a failure can
        // remove them.
        val outputUris = ArrayList<Uri>()
        val finish = Ref.ObjectRef<Any?>()
        try {
            checkNotCancelled()
            val current = currentDocument
            // The split must name the document that is currently open. No session, a different id,
            // or a session file that was removed all fail here.
            if (current == null || current.documentId != documentId || !current.file.exists()) throw PdfException("源文件已失效，请重新选择 PDF")
            val sourceName = current.sourceName
            // Between 1 and 500 groups are accepted, so an empty list fails too.
            if (groups.size !in 1..500) throw PdfException("请设置有效范围，最多生成 500 个 PDF")
            val ranges = groups.map {
                val item = it as Map<*, *>
                val start = (item["first"] as Number?)?.toInt() ?: 0
                val end = (item["last"] as Number?)?.toInt() ?: 0
                // Each group needs 1 <= first <= last <= pageCount. With 10 pages, first 3 and
                // last 5 give 3..5, while first 6 with last 5, first 0, or last 11 all throw. A
                // missing key reads as 0 and so also throws.
                if (start !in 1..end || end > current.pageCount) throw PdfException("拆分范围超出 PDF 页数")
                start..end
            }
            // Overlapping ranges count every time: 1..3 and 2..4 give 3 + 3 = 6 output pages, and
            // the sum may not exceed 1000.
            val totalPages = ranges.sumOf { it.last - it.first + 1 }
            if (totalPages > 1000) throw PdfException("累计输出页数不能超过 1000 页，请减少重复范围")
            // The destination is checked before any splitting, so a read-only or non-folder target
            // fails early.
            requireWritableDirectory(queryDocumentInfo(directory))
            workDirectory.mkdirs()
            val totalSize = Ref.LongRef()
            val processedPages = Ref.IntRef()
            mainHandler.post(RenderTask(this, taskId, "preparing", 0, 0, 2))
            // Split every range of the source into its own temporary file
            ranges.forEachIndexed { index, range ->
                val source = current.file
                getWorkDir().mkdirs()
                // The source is loaded afresh for every range and checked by validateDocument each
                // time. Each load gets up to 16 MiB of main memory and up to 300 MiB of scratch
                // files in the work directory, which is recreated first because setTempDir points
                // there.
                val document = PDDocument.load(source, MemoryUsageSetting.setupMixed(16_777_216L, 314_572_800L).setTempDir(getWorkDir()))
                document.use {
                    validateDocument(document)
                    checkNotCancelled()
                    val splitOutput = Ref.ObjectRef<PDDocument?>()
                    try {
                        val splitter = PageSplitter(splitOutput, this, processedPages, taskId, totalPages)
                        getWorkDir().mkdirs()
                        splitter.setMemoryUsageSetting(MemoryUsageSetting.setupMixed(16_777_216L, 314_572_800L).setTempDir(getWorkDir()))
                        splitter.setStartPage(range.first)
                        splitter.setEndPage(range.last)
                        // Splitting at the range length makes the whole range a single part. For
                        // 3..5 the split size is 3, so exactly one document holding pages 3 to 5
                        // is expected; any other count closes all parts and fails.
                        splitter.setSplitAtPage(range.last - range.first + 1)
                        val parts = splitter.split(document)
                        if (parts.size != 1) {
                            for (part in parts) part.close()
                            throw PdfException("拆分分段数量校验失败")
                        }
                        val part = parts.first()
                        // Parts are named by their index in ranges, which the two later loops rely
                        // on to find each file again.
                        BufferedOutputStream(FileOutputStream(File(workDirectory, "$index.pdf")), 8192).use { output ->
                            part.save(CountingOutputStream(output, this, totalSize))
                        }
                    } finally {
                        // Closes the document held in splitOutput, if any, even when splitting or
                        // saving threw.
                        splitOutput.element?.close()
                    }
                }
            }
            // Reload every part to check its page count and bound the size of its page contents
            var contentBytes = 0L
            // Each part is reloaded and must have exactly as many pages as its range. contentBytes
            // sums page content across all parts, not per page, and the split stops once the total
            // passes 300 MiB.
            ranges.forEachIndexed { index, range ->
                checkNotCancelled()
                val partFile = File(workDirectory, "$index.pdf")
                // A part file that does not exist has length 0 and fails here as well.
                if (partFile.length() <= 0L) throw PdfException("生成的 PDF 为空")
                getWorkDir().mkdirs()
                val part = PDDocument.load(partFile, MemoryUsageSetting.setupMixed(16_777_216L, 314_572_800L).setTempDir(getWorkDir()))
                part.use {
                    if (part.numberOfPages != range.last - range.first + 1) throw PdfException("生成的 PDF 页数与分段不一致")
                    for (page in part.pages) {
                        checkNotCancelled()
                        page.contents.use { stream ->
                            val buffer = ByteArray(16384)
                            while (true) {
                                checkNotCancelled()
                                val read = stream.read(buffer)
                                if (read < 0) break
                                contentBytes += read.toLong()
                                if (contentBytes > 314_572_800L) throw PdfException("PDF 页面内容过于复杂，已停止拆分")
                            }
                        }
                    }
                }
                // Posted after each part is checked, with index + 1 and ranges.size as counts,
                // e.g. 2 and 5 after the second of five parts.
                mainHandler.post(RenderTask(this, taskId, "validating", index + 1, ranges.size, 2))
            }
            checkNotCancelled()
            // Takes the source name without its last extension and replaces backslash, slash,
            // colon and control characters with underscores, so "a/b:c.pdf" becomes "a_b_c". The
            // result is trimmed and cut to 80 characters. An empty result, or one that is only "."
            // or "..", falls back to a fixed name, so "..pdf" gets the fallback.
            val baseName = Regex("[\\\\/:\\x00-\\x1f]").replace(sourceName.substringBeforeLast('.'), "_")
                .trim().take(80).ifEmpty { "拆分文件" }
                .let { if (it == "." || it == "..") "拆分文件" else it }
            // When the directory already holds that name, the folder name gets a " (n)" suffix.
            val targetName = uniqueChildName(directory, baseName + "_拆分")
            val outputFolder = DocumentsContract.createDocument(activity.contentResolver, directory, DocumentsContract.Document.MIME_TYPE_DIR, targetName) ?: throw PdfException("无法创建输出文件夹")
            // The folder is listed first, so cleanup, which goes newest first, removes the files
            // before trying the folder.
            outputUris += outputFolder
            val files = ArrayList<Map<String, Any>>()
            // Copy each part into the new folder and verify what was stored
            ranges.forEachIndexed { index, range ->
                checkNotCancelled()
                val order = (index + 1).toString().padStart(3, '0')
                // Order numbers are 1-based and padded to three digits. With base "report", range
                // 4..7 at index 1 gives "report_p4-7_002.pdf" in range mode and "report_002.pdf"
                // otherwise. Any namingMode other than "range" uses the sequence form.
                val fileName = if (namingMode == "range") "${baseName}_p${range.first}-${range.last}_$order.pdf" else "${baseName}_$order.pdf"
                val outputUri = DocumentsContract.createDocument(
                    activity.contentResolver, outputFolder, "application/pdf", fileName
                ) ?: throw PdfException("无法创建拆分文件")
                outputUris += outputUri
                val partFile = File(workDirectory, "$index.pdf")
                val output = activity.contentResolver.openOutputStream(outputUri, "w") ?: throw PdfException("输出位置不可写，请重新选择")
                // The stream is wrapped in a buffer only if the provider did not already return a
                // buffered one. The copy reads 64 KiB at a time and checks cancellation before
                // each read.
                val copied = (if (output is BufferedOutputStream) output else BufferedOutputStream(output, 8192)).use { stream ->
                    BufferedInputStream(FileInputStream(partFile), 8192).use { input ->
                        val buffer = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            checkNotCancelled()
                            val read = input.read(buffer)
                            if (read < 0) break
                            stream.write(buffer, 0, read)
                            total += read.toLong()
                        }
                        total
                    }
                }
                // Queried after the use block has closed the output stream.
                val info = queryDocumentInfo(outputUri)
                if (copied != partFile.length()) throw PdfException("拆分文件保存不完整")
                // A size of -1, which queryDocumentInfo uses when the provider reports none, skips
                // this comparison. Any known size must equal the copied byte count.
                if ((info["size"] as Long) >= 0L && info["size"] != copied) throw PdfException("拆分文件保存不完整")
                val saved = activity.contentResolver.openInputStream(outputUri) ?: throw PdfException("保存后无法读取文件")
                // Reading one byte back confirms the stored document can be opened and is not
                // empty.
                saved.use { if (it.read() < 0) throw PdfException("保存后文件为空") }
                // In the merged map the right-hand entries win, so "size" is the copied byte count
                // rather than the provider's value.
                files += info + mapOf("pages" to range.last - range.first + 1, "first" to range.first, "last" to range.last, "size" to copied)
                mainHandler.post(RenderTask(this, taskId, "saving", index + 1, ranges.size, 2))
            }
            checkNotCancelled()
            val summary = mapOf(
                "id" to taskId, "sourceName" to sourceName, "directoryUri" to outputFolder.toString(),
                "files" to files, "mode" to mode, "pages" to totalPages, "size" to totalSize.element
            )
            // Emptied once every output is stored, so nothing remains to be removed.
            outputUris.clear()
            finish.element = MapResultCallback(result, summary, 9)
        } catch (error: Exception) {
            // On failure the created documents are removed. ErrorResult receives the error and
            // whether anything could not be removed.
            finish.element = ErrorResult(result, this, error, deleteEmptyDocuments(outputUris), 1)
        } catch (error: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own branch; it also
            // removes the created documents.
            finish.element = MemoryLimitCallback(result, deleteEmptyDocuments(outputUris), 2)
        } finally {
            // Runs on every path, and a failed delete is ignored so it cannot replace the result.
            runCatching { workDirectory.deleteRecursively() }
            busy.set(false)
        }
        mainHandler.post(TaskRunnable(4, this, finish))
    }

    /**
     * Throws a PdfException, so a cancelled split leaves through the normal error path. Either the
     * disposal flag or a cancel request triggers it.
     */
    fun checkNotCancelled() { if (cancelled || cancelRequested.get()) throw PdfException("拆分已取消") }

    /**
     * Sets both cancel flags so a running split stops at its next check. It then answers any
     * waiting picker result with null, detaches both channels and queues a PluginTask with code 1
     * behind whatever the executor already holds.
     */
    fun dispose() {
        cancelled = true
        cancelRequested.set(true)
        pendingResult?.success(null)
        pendingResult = null
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        executor.execute(PluginTask(this, 1))
    }

    /**
     * Once either cancel flag is set, every error maps to the cancelled message. Otherwise the
     * message depends on the exception type, and a PdfException without a message falls back to a
     * generic text.
     */
    fun errorMessage(error: Exception): String =
        if (cancelled || cancelRequested.get()) "拆分已取消" else when (error) {
            is InvalidPasswordException -> "暂不支持加密 PDF，请先导出无密码版本"
            is PdfException -> error.message ?: "PDF 处理失败"
            is SecurityException -> "文件或目录授权失效，请重新选择"
            else -> "PDF 读取或拆分失败，请检查文件完整性及可用空间"
        }

    /**
     * Claims busy just as a split does. The directory picker asks for read, write and persistable
     * grants, and the file picker accepts one openable PDF. After a successful launch busy and
     * pendingResult stay set, and only a failed launch clears them here.
     */
    fun launchPicker(directory: Boolean, result: MethodChannel.Result) {
        if (!busy.compareAndSet(false, true)) { result.error("busy", "请等待当前操作完成", null); return }
        cancelRequested.set(false)
        val intent = Intent(if (directory) Intent.ACTION_OPEN_DOCUMENT_TREE else Intent.ACTION_OPEN_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (directory) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        } else intent.addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        try { pendingResult = result; activity.startActivityForResult(intent, if (directory) 4502 else 4501) }
        catch (error: Exception) { pendingResult = null; busy.set(false); result.error("picker_unavailable", "无法打开系统文件选择器", null) }
    }

    /**
     * Reads the first row of a query on uri. A missing or null column falls back to a default
     * name, a size of -1 or flags of 0. The MIME type prefers the row's column, then the
     * resolver's type, then application/pdf. A null or empty cursor throws.
     */
    fun queryDocumentInfo(uri: Uri): Map<String, Any> {
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                fun text(column: String) = cursor.getColumnIndex(column).takeIf { it >= 0 && !cursor.isNull(it) }?.let { cursor.getString(it) }
                fun long(column: String, fallback: Long) = cursor.getColumnIndex(column).takeIf { it >= 0 && !cursor.isNull(it) }?.let { cursor.getLong(it) } ?: fallback
                return mapOf("uri" to uri.toString(), "name" to (text(OpenableColumns.DISPLAY_NAME) ?: "未命名.pdf"),
                    "size" to long(OpenableColumns.SIZE, -1L), "flags" to long(DocumentsContract.Document.COLUMN_FLAGS, 0L),
                    "mimeType" to (activity.contentResolver.getType(uri) ?: "application/pdf").let { text(DocumentsContract.Document.COLUMN_MIME_TYPE) ?: it })
            }
        }
        throw PdfException("文件或目录已失效，请重新选择")
    }

    fun listChildNames(cancellable: Boolean, treeUri: Uri): LinkedHashSet<String> {
        // Lists the documents directly under the given tree URI and reads only their display
        // names.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri))
        val names = LinkedHashSet<String>()
        val cursor = activity.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?: throw PdfException("无法读取输出目录")
        cursor.use {
            // Cancellation is checked only when cancellable is true; the cleanup path passes
            // false, so the cancellation that caused a failure cannot also stop the cleanup.
            while (it.moveToNext()) { if (cancellable) checkNotCancelled()
                // A listing of more than 10,000 entries stops with an error, which also caps the
                // names uniqueChildName has to search.
                if (names.size >= 10_000) throw PdfException("目录文件过多，请选择其他位置")
                names += it.getString(0) }
        }
        return names
    }

    // Removes the created documents, newest first; returns true when something could not be removed
    fun deleteEmptyDocuments(created: ArrayList<Uri>): Boolean {
        var failed = false
        for (uri in created.asReversed()) {
            // A document whose type cannot be read is treated as a plain file, and a delete is
            // tried.
            val isDirectory = runCatching { queryDocumentInfo(uri)["mimeType"] == DocumentsContract.Document.MIME_TYPE_DIR }.getOrDefault(false)
            if (isDirectory) {
                val names = runCatching { listChildNames(false, uri) }.getOrNull()
                // A folder is deleted only if it can be listed and is empty. A folder still
                // holding files that could not be removed is kept and reported as a failure.
                if (names == null || names.isNotEmpty()) { failed = true; continue }
            }
            // An exception from deleteDocument counts as a failed removal.
            val deleted = runCatching { DocumentsContract.deleteDocument(activity.contentResolver, uri) }.getOrDefault(false)
            if (!deleted) failed = true
        }
        return failed
    }

    /**
     * Tries base, then "base (1)", "base (2)" and so on up to 10,000; with "report" and "report
     * (1)" taken it returns "report (2)". Cancellation is honored while listing.
     */
    fun uniqueChildName(treeUri: Uri, base: String): String {
        val names = listChildNames(true, treeUri)
        if (base !in names) return base
        for (suffix in 1..10_000) {
            val candidate = "$base ($suffix)"
            if (candidate !in names) return candidate
        }
        throw PdfException("同名目录过多")
    }

    /**
     * Closes the renderer, ignoring errors, then deletes the session's file and clears both, so a
     * later split fails its session check.
     */
    fun closeRenderer() { runCatching { renderer?.close() }; renderer = null; currentDocument?.file?.delete(); currentDocument = null }
    /**
     * Not created here; callers run mkdirs before each use.
     */
    fun getWorkDir() = File(activity.cacheDir, "pdf-split")

    companion object {
        // Shared through the companion object, so work from every plugin instance runs on one
        // thread in submission order.
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        // Accepts only a folder whose flags include FLAG_DIR_SUPPORTS_CREATE. Flags read from a
        // missing column are 0, so such a folder fails.
        @JvmStatic
        fun requireWritableDirectory(info: Map<String, Any>) {
            if (info["mimeType"] == DocumentsContract.Document.MIME_TYPE_DIR) {
                if (((info["flags"] as Long) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE.toLong()) != 0L) return
            }
            throw PdfException("请选择可写的输出目录")
        }

        // Checks, in this order, for an encryption dictionary in the trailer, a missing
        // page-assembly permission, a page count outside 1..500, any signature dictionary, and an
        // AcroForm with at least one field. Each case throws a PdfException with its own message.
        @JvmStatic
        fun validateDocument(document: PDDocument) {
            val trailer = document.document.trailer
            if (trailer != null && trailer.getDictionaryObject(COSName.ENCRYPT) is COSDictionary) {
                throw PdfException("暂不支持加密 PDF，请先导出无密码版本")
            }
            // A document with no permission object is treated as allowing everything.
            // Bit 11 allows assembling the document (inserting, removing and extracting pages)
            if (!document.currentAccessPermission.canAssembleDocument()) {
                throw PdfException("此 PDF 不允许页面拆分")
            }
            val pageCount = document.numberOfPages
            // The limit applies to the whole source, so a 501-page PDF fails even when only a few
            // pages are requested.
            if (pageCount !in 1..500) {
                throw PdfException("PDF 页数必须在 1 至 500 页之间")
            }
            if (!document.signatureDictionaries.isEmpty()) {
                throw PdfException("数字签名 PDF 请先导出普通副本")
            }
            val form = document.documentCatalog.acroForm
            if (form != null) {
                val fields = form.fields
                if (fields != null && !fields.isEmpty()) {
                    throw PdfException("交互表单 PDF 请先导出普通副本")
                }
            }
        }
    }
}
