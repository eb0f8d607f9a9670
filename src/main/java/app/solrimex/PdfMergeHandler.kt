/*
 * Manages a Flutter-facing PDF merge workflow: Dart calls arrive on a method channel, file work is
 * queued on one shared background thread, and progress goes back to Dart through an event channel.
 * Picked PDFs are copied into a private cache folder, checked with PDFBox and kept in `entries`
 * until a merge or release. The `busy` flag admits one pick, remove or merge at a time.
 * `cancelRequested` and `cancelled` are checked during long loops so that a release or dispose
 * stops work early.
 */
package app.solrimex

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.archive2.PendingTask
import app.bridge.CallbackRouter
import app.convert.MergeTask
import app.maintenance.CacheFlags
import com.telvator.lmatgf.MainActivity
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class PdfMergeHandler(
    val activity: MainActivity,
    messenger: CallbackRouter
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * The executor lives in the companion object, so every handler instance shares one worker
     * thread, and tasks run strictly in the order they were queued.
     */
    companion object {
        @JvmField
        val executor = Executors.newSingleThreadExecutor()
        private const val requestPickPdfs = 4401
        private const val requestPickDirectory = 4402
        const val maxTotalBytes = 100L * 1024L * 1024L
        const val maxPages = 500
        private const val maxFiles = 20

        @JvmStatic
        fun normalizeOutputName(name: String): String {
            val trimmed = name.trim()
            val withExtension = if (trimmed.endsWith(".pdf", ignoreCase = true)) trimmed else "$trimmed.pdf"
            if (trimmed.isNotEmpty() && withExtension.length <= 100) {
                // Control characters and path separators are not allowed in the name
                val hasInvalidChar = trimmed.any { it < ' ' || "/\\:".contains(it) }
                if (!hasInvalidChar && trimmed.lowercase(Locale.ROOT) !in listOf(".", "..", ".pdf")) return withExtension
            }
            throw MergeException("请输入有效文件名称，含后缀最多 100 个字符", 0)
        }

        @JvmStatic
        fun requireWritableDirectory(metadata: Map<*, *>) {
            // The chosen document must be a directory that accepts new children
            if (metadata["mimeType"] == DocumentsContract.Document.MIME_TYPE_DIR) {
                if ((metadata["flags"] as Long) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE.toLong() != 0L) return
            }
            throw MergeException("请选择可写的输出目录", 0)
        }

        @JvmStatic
        fun checkPdfMergeable(document: PDDocument) {
            if (document.document.trailer?.getDictionaryObject(COSName.ENCRYPT) is COSDictionary) {
                throw MergeException("首版暂不支持加密 PDF，请先导出无密码版本", 0)
            }
            // Permission bit 11: page assembly (a document without permissions allows everything)
            if (!document.currentAccessPermission.canAssembleDocument()) throw MergeException("此 PDF 不允许页面组合", 0)
            if (document.numberOfPages !in 1..500) throw MergeException("PDF 页数必须在 1 至 500 页之间", 0)
            if (document.signatureDictionaries.isNotEmpty()) throw MergeException("带数字签名的 PDF 请先导出普通副本，合并无法保留原签名有效性", 0)
            if (!document.documentCatalog.acroForm?.fields.isNullOrEmpty()) throw MergeException("暂不支持交互表单 PDF，请先导出普通页面版本", 0)
        }
    }
    val methodChannel = MethodChannel(messenger, "telvator/pdf_merge")
    val eventChannel = EventChannel(messenger, "telvator/pdf_merge/events")
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by compareAndSet in pick, remove and merge, so a second such call is refused with "busy"
     * while one is still outstanding.
     */
    val busy = AtomicBoolean(false)
    val cancelRequested = AtomicBoolean(false)
    /**
     * Insertion-ordered map from generated source id to its cached copy; mergeFiles adds to it
     * only when a whole batch commits.
     */
    val entries = linkedMapOf<String, MergeSource>()
    var pendingResult: MethodChannel.Result? = null
    @Volatile var currentTaskId = ""
    var eventSink: EventChannel.EventSink? = null
    /**
     * Replayed to each new listener in onListen, so a Dart listener that attaches late still
     * receives it.
     */
    var pendingEvent: Any? = null
    @Volatile var cancelled = false
    var lastProgressTime = 0L
    init {
        // PDFBox-Android reads its font metrics (used for forms) from the app's assets
        PDFBoxResourceLoader.init(activity)
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // Clears leftover cached copies in the background, behind any task already queued on the
        // shared executor.
        executor.execute { getTempDir().deleteRecursively() }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // While maintenance cleanup runs, only the listed cancel and release style methods get
        // through; everything else fails at once with maintenance_busy.
        if (CacheFlags.cleaning.get() && call.method !in setOf("cancel", "cancelCompression", "release", "secure")) {
            result.error("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null)
            return
        }
        when (call.method) {
            "pickPdfs" -> pick(false, result)
            "pickDirectory" -> pick(true, result)
            "open" -> executor.execute(PendingTask(this, Uri.parse(call.argument<String>("uri").orEmpty()), result, 19))
            "remove" -> {
                if (!busy.compareAndSet(false, true)) return result.error("busy", "请等待当前操作结束", null)
                executor.execute(PendingTask(this, call.argument<String>("id"), result, 18))
            }
            "merge" -> {
                if (!busy.compareAndSet(false, true)) return result.error("busy", "已有文件操作正在进行", null)
                val ids: List<String> = call.argument<List<String>>("ids") ?: emptyList()
                val directory = Uri.parse(call.argument<String>("directory").orEmpty())
                val name = call.argument<String>("name").orEmpty()
                val taskId = call.argument<String>("taskId").orEmpty()
                // The task id, cancel flag and progress timestamp are reset before the task is
                // queued, so a cancel from an earlier task cannot stop this one and the first
                // saving update is not throttled.
                currentTaskId = taskId
                cancelRequested.set(false)
                lastProgressTime = 0L
                executor.execute(MergeTask(this, ids, directory, name, taskId, result))
            }
            "cancel" -> { if (call.argument<String>("taskId") == currentTaskId) cancelRequested.set(true); result.success(null) }
            "release" -> { cancelRequested.set(true); executor.execute { entries.clear(); getTempDir().deleteRecursively() }; result.success(null) }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events; pendingEvent?.let { events?.success(it) } }
    override fun onCancel(arguments: Any?) { eventSink = null }

    /**
     * cancelled stays set after dispose(). cancelRequested is cleared again before each pick or
     * merge.
     */
    fun throwIfCancelled() { if (cancelled || cancelRequested.get()) throw MergeException("合并已取消", 0) }
    fun dispose() {
        cancelled = true
        cancelRequested.set(true)
        // Completes a picker call that is still waiting with null, so the Dart side is not left
        // without an answer.
        pendingResult?.success(null)
        pendingResult = null
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        executor.execute { getTempDir().deleteRecursively() }
    }

    fun reportProgress(taskId: String, phase: String, current: Number, total: Number) {
        val now = SystemClock.elapsedRealtime()
        // Only "saving" updates are throttled, and the first (0) and final (current == total) ones
        // always pass. Example: posted at 1000 ms, dropped at 1100, posted at 1160, because the
        // timestamp moves only when an update is sent.
        if (phase == "saving" && current.toLong() != total.toLong() && current.toLong() != 0L && now - lastProgressTime < 150) return
        lastProgressTime = now
        // Posted to the main looper because Flutter channel replies and events are delivered on
        // the platform thread.
        mainHandler.post(ProgressReport(this, taskId, phase, current, total))
    }

    fun getTempDir(): File = File(activity.cacheDir, "pdf-merge")

    fun mergeFiles(uris: LinkedHashSet<Uri>): Map<String, Any> {
        val added = mutableListOf<MergeSource>()
        val rejected = mutableListOf<String>()
        var duplicates = 0
        // Starting totals include sources already kept, so the 100 MB and 500-page limits apply
        // across all batches together.
        var totalBytes = entries.values.sumOf { it.file.length() }
        var totalPages = entries.values.sumOf { it.pages }
        var committed = false
        try {
            for (uri in uris) {
                throwIfCancelled()
                val uriText = uri.toString()
                // A URI already kept or already added in this batch is counted as a duplicate, not
                // an error.
                if (entries.values.any { it.uri == uriText } || added.any { it.uri == uriText }) { duplicates += 1; continue }
                var outputForCleanup: File? = null
                var displayName = "所选 PDF"
                try {
                    // The file-count limit is checked before any query or copy, so the 21st file
                    // is rejected without being read.
                    if (entries.size + added.size >= maxFiles) throw MergeException("最多添加 $maxFiles 个 PDF", 0)
                    val metadata = queryMetadata(uri)
                    displayName = metadata["name"] as String
                    val size = metadata["size"] as Long
                    val remainingBytes = maxTotalBytes - totalBytes
                    // The reported size gives an early rejection, and the running count in the
                    // copy loop catches providers whose stream is longer than reported. Example:
                    // with 90 MB kept, remaining is 10 MB, so a file reported as 8 MB that streams
                    // 12 MB fails partway through the copy.
                    if (size > remainingBytes) throw MergeException("所选 PDF 总大小不能超过 100 MB", 0)
                    getTempDir().mkdirs()
                    val output = File(getTempDir(), "source-${UUID.randomUUID()}.pdf").also { outputForCleanup = it }
                    (activity.contentResolver.openInputStream(uri) ?: throw MergeException("无法读取此文件", 0)).buffered().use { input ->
                        output.outputStream().buffered().use { sink ->
                            var copied = 0L
                            val buffer = ByteArray(65536)
                            while (true) {
                                throwIfCancelled()
                                val read = input.read(buffer)
                                if (read < 0) break
                                copied += read
                                if (copied > remainingBytes) throw MergeException("所选 PDF 总大小不能超过 100 MB", 0)
                                sink.write(buffer, 0, read)
                            }
                        }
                    }
                    getTempDir().mkdirs()
                    // Load settings that keep scratch data in the temp directory
                    val loadSettings = MemoryUsageSetting.setupMixed(16777216L, 314572800L)
                    loadSettings.setTempDir(getTempDir())
                    val pageCount = PDDocument.load(output, loadSettings).use {
                        checkPdfMergeable(it)
                        it.numberOfPages
                    }
                    // Example: with 480 pages already counted, a 30-page file fails because 30 >
                    // 500 − 480 = 20.
                    if (pageCount > maxPages - totalPages) throw MergeException("合并总页数不能超过 500 页", 0)
                    val source = MergeSource(UUID.randomUUID().toString(), uri.toString(), displayName, output, pageCount)
                    added.add(source)
                    totalPages += pageCount
                    // The byte total uses the copied file's actual length, not the size the
                    // provider reported.
                    totalBytes += output.length()
                } catch (failure: Exception) {
                    // A per-file failure, including a cancel thrown inside the copy loop, only
                    // records this file and removes its copy. The cancel check at the top of the
                    // next iteration then ends the batch.
                    rejected.add("$displayName：${errorMessage(failure)}")
                    outputForCleanup?.delete()
                } catch (failure: Throwable) {
                    outputForCleanup?.delete()
                    throw failure
                }
            }
            // Added sources are published only after this final cancel check; otherwise the
            // finally block deletes every copy made in this batch.
            throwIfCancelled()
            added.forEach { entries[it.id] = it }
            committed = true
            return mapOf("added" to added.map { it.toMap() }, "rejected" to rejected, "duplicates" to duplicates)
        } finally { if (!committed) added.forEach { runCatching { it.file.delete() } } }
    }

    fun errorMessage(failure: Exception): String =
        if (cancelled || cancelRequested.get()) "合并已取消" else when (failure) {
            is InvalidPasswordException -> "首版暂不支持加密 PDF，请先导出无密码版本"
            is SecurityException -> "文件或目录授权已失效，请重新选择"
            is MergeException -> failure.message ?: "PDF 无法合并"
            is IOException -> "PDF 读取或合并失败，请检查文件是否完整及可用空间"
            else -> "PDF 无法合并，请检查文件是否完整或减少文件后重试"
        }

    fun queryMetadata(uri: Uri): Map<String, Any?> {
        // Only the first row is used; a null or empty cursor ends in the "no longer valid"
        // exception below.
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                fun index(name: String) = cursor.getColumnIndex(name)
                return mapOf(
                    "uri" to uri.toString(),
                    "name" to (index(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getString) ?: "未命名.pdf"),
                    "size" to (index(OpenableColumns.SIZE).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong) ?: -1L),
                    "mimeType" to (activity.contentResolver.getType(uri) ?: "application/pdf").let { fallback -> index(DocumentsContract.Document.COLUMN_MIME_TYPE).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getString) ?: fallback },
                    "flags" to (index(DocumentsContract.Document.COLUMN_FLAGS).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong) ?: 0L)
                )
            }
        }
        throw MergeException("文件或目录已失效，请重新选择", 0)
    }

    fun pick(directory: Boolean, result: MethodChannel.Result) {
        if (!busy.compareAndSet(false, true)) return result.error("busy", "已有文件操作正在进行", null)
        cancelRequested.set(false)
        val intent = Intent(if (directory) Intent.ACTION_OPEN_DOCUMENT_TREE else Intent.ACTION_OPEN_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Directory picks ask for write and persistable grants; file picks allow several openable
        // PDFs.
        if (directory) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        else intent.addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // pendingResult is stored before launching so the activity result can answer it; if
        // launching fails, busy is released and the error goes back at once.
        try { pendingResult = result; activity.startActivityForResult(intent, if (directory) requestPickDirectory else requestPickPdfs) }
        catch (failure: Exception) { pendingResult = null; busy.set(false); result.error("picker_unavailable", "无法打开系统文件选择器", null) }
    }

    fun uniqueOutputName(tree: Uri, name: String): String {
        // Lists the children of the tree's root document to collect existing display names.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(tree))
        val usedNames = mutableSetOf<String>()
        activity.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) { throwIfCancelled(); if (usedNames.size >= 10_000) throw MergeException("目录文件过多，请选择其他位置", 0); usedNames.add(cursor.getString(0)) }
        } ?: throw MergeException("无法读取输出目录", 0)
        if (name !in usedNames) return name
        // Dropping four characters assumes the name already ends in ".pdf", as normalizeOutputName
        // ensures. Example: if "report.pdf" and "report (1).pdf" both exist, the result is "report
        // (2).pdf".
        val stem = name.dropLast(4)
        for (index in 1..10_000) { val candidate = "$stem ($index).pdf"; if (candidate !in usedNames) return candidate }
        throw MergeException("同名文件过多，请更换输出位置", 0)
    }

}
