/*
 * Serves the telvator/encoding method channel and its events channel, and turns each Flutter call
 * into work on one shared single-thread executor. File operations go through startTask or
 * openPicker, which claim the busy flag so only one runs at a time and clear any earlier
 * cancellation. The queued tasks and picker results are handled by other classes, which use the
 * helpers here for hashing, document queries, child naming and progress. Cancellation is
 * cooperative: throwIfCancelled checks the cancel flag and disposed inside loops. Progress events
 * are throttled and posted to the main thread, and lastEvent is replayed to a listener that
 * attaches later.
 */
package app.encoding

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import app.archive2.PendingTask
import app.bridge.CallbackRouter
import app.maintenance.CacheFlags
import com.telvator.lmatgf.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ConversionPlugin(
    @JvmField
    val activity: MainActivity,
    messenger: CallbackRouter,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    val methodChannel = MethodChannel(messenger, "telvator/encoding")
    val eventChannel = EventChannel(messenger, "telvator/encoding/events")
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by a successful compareAndSet in startTask or openPicker. In this class it is only
     * cleared when the picker fails to launch, so whatever finishes the queued work or the picker
     * result must release it.
     */
    val busy = AtomicBoolean(false)
    /**
     * Read by throwIfCancelled. Cancel, release and dispose set it, and each new task or picker
     * start resets it to false.
     */
    val cancelRequested = AtomicBoolean(false)

    /**
     * The id a cancel call must match; convert sets it from its argument, while inspect and
     * deleteOriginal set it to an empty string.
     */
    @Volatile
    var taskId = ""
    @Volatile
    @JvmField
    var disposed = false

    /**
     * The picker call still waiting for the activity's answer; dispose completes it with null so
     * it is not left unanswered.
     */
    var pendingPicker: MethodChannel.Result? = null
    @JvmField
    var eventSink: EventChannel.EventSink? = null
    @JvmField
    var sourceFile: SourceRecord? = null
    @JvmField
    var savedOutput: SavedOutput? = null
    /**
     * The most recent event payload, which onListen sends at once to a newly attached sink.
     */
    @JvmField
    var lastEvent: Any? = null
    /**
     * Elapsed-realtime milliseconds of the last posted progress event, used by postProgress's
     * throttle and reset to 0 for each task.
     */
    var lastProgressTime = 0L

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // Cleanup is queued with 2 here, with 0 on release and with 1 on dispose.
        EXECUTOR.execute(CleanupTask(this, 2))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // During cache cleaning only these four method names get past this check, so work that is
        // already running can still be cancelled or released; every other call fails with
        // maintenance_busy.
        if (CacheFlags.cleaning.get() && call.method !in arrayOf("cancel", "cancelCompression", "release", "secure")) {
            result.error(
                "maintenance_busy",
                "应用正在清理或恢复设置，请稍后再试",
                null
            )
            return
        }
        when (call.method) {
            "pickFile" -> openPicker(false, result)
            "pickDirectory" -> openPicker(true, result)
            "open" -> {
                // A missing uri is parsed from an empty string rather than rejected, and open
                // skips startTask, so it does not claim the busy flag.
                val uri = Uri.parse(call.argument<String>("uri") ?: "")
                EXECUTOR.execute(PendingTask(this, uri, result, 11))
            }
            "inspect" -> startTask(
                result, "", OriginalDeleter(this, call, 0)
            )
            "convert" -> {
                val taskId = call.argument<String>("taskId") ?: ""
                startTask(result, taskId, TaskRunner(this, call, taskId))
            }
            "deleteOriginal" -> startTask(
                result, "", OriginalDeleter(this, call, 1)
            )
            "cancel" -> {
                // A cancel for any other id is ignored but still answered with success.
                if (call.argument<String>("taskId") == taskId) cancelRequested.set(true)
                result.success(null)
            }
            "release" -> {
                cancelRequested.set(true)
                // Because the executor has one thread, this cleanup runs only after any running or
                // earlier queued task has finished.
                EXECUTOR.execute(CleanupTask(this, 0))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
        lastEvent?.let { sink.success(it) }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Cooperative cancellation point. errorMessage checks the flags before the exception type, so
     * this IOException is reported as cancelled.
     */
    fun throwIfCancelled() {
        if (disposed || cancelRequested.get()) {
            throw IOException("转换已取消")
        }
    }

    // SHA-256 of the stream; fails once more than `limit` bytes are read.
    fun digestStream(stream: InputStream, limit: Long): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 32 KiB blocks and checks the limit after each read, before hashing. For
        // example, with limit 100, a stream whose first read returns 150 bytes fails without
        // hashing them.
        val buffer = ByteArray(32768)
        var total = 0L
        while (true) {
            throwIfCancelled()
            val read = stream.read(buffer)
            if (read < 0) break
            total += read.toLong()
            if (total > limit) {
                throw ConversionException("文件大小已变化或超出限制")
            }
            digest.update(buffer, 0, read)
        }
        return digest.digest()
    }

    fun dispose() {
        // Set first so that running work fails at its next throwIfCancelled. Cleanup with 1 is
        // then queued behind any pending work.
        disposed = true
        cancelRequested.set(true)
        pendingPicker?.success(null)
        pendingPicker = null
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        EXECUTOR.execute(CleanupTask(this, 1))
    }

    fun postProgress(done: Long, total: Long, taskId: String, phase: String) {
        val now = SystemClock.elapsedRealtime()
        // Intermediate updates within 150 ms of the last post are dropped, but the first (done 0)
        // and final (done == total) ones are always sent. With the last post at 1000 ms, a call at
        // 1100 with 40 of 100 is skipped, while 100 of 100 at 1100 is posted.
        if (done != 0L && done != total && now - lastProgressTime < 150L) return
        lastProgressTime = now
        // Posted to the main looper because Flutter event sinks must be used on the platform
        // thread.
        mainHandler.post(ProgressReportTask(this, taskId, phase, done, total))
    }

    /**
     * This only builds the path and does not create the folder.
     */
    fun cacheDirectory(): File = File(activity.cacheDir, "encoding-conversion")

    fun digestUri(uri: Uri, limit: Long): ByteArray {
        // A null stream from the resolver is reported as unreadable, and use closes the stream
        // even if hashing throws.
        val stream = activity.contentResolver.openInputStream(uri)
            ?: throw ConversionException("文件无法读取，原文件保留")
        return stream.use { digestStream(it, limit) }
    }

    /**
     * The atomic claim makes a second call fail with busy instead of queuing. Only the winner
     * resets taskId, the cancel flag and the throttle before queuing a PendingTask with 10; open
     * queues one with 11.
     */
    fun startTask(result: MethodChannel.Result, newTaskId: String, task: () -> Any?) {
        if (!busy.compareAndSet(false, true)) {
            result.error(
                "busy",
                "请等待当前文件操作结束",
                null
            )
            return
        }
        taskId = newTaskId
        cancelRequested.set(false)
        lastProgressTime = 0
        EXECUTOR.execute(PendingTask(this, task, result, 10))
    }

    /**
     * Cancellation takes priority, so any failure that happens during a cancel reads as cancelled.
     * ConversionException messages pass through, and SecurityException and all other exceptions
     * get fixed messages.
     */
    fun errorMessage(e: Exception): String = when {
        cancelRequested.get() || disposed -> "转换已取消"
        e is ConversionException -> e.message ?: "文本处理失败"
        e is SecurityException -> "文件或目录授权不足，请重新选择"
        else -> "文本读取或转换失败，请检查文件完整性和可用空间"
    }

    /**
     * Uses the first row and falls back per column: name 文本.txt, size -1, flags 0, and the MIME
     * type from getType or text/plain, which the row's mime_type column overrides. A null cursor
     * or an empty result throws.
     */
    fun queryDocument(uri: Uri): Map<String, Any> {
        val resolver = activity.contentResolver
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                var name = "文本.txt"
                val nameIndex = cursor.getColumnIndex("_display_name")
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    name = cursor.getString(nameIndex)
                }
                val sizeIndex = cursor.getColumnIndex("_size")
                val size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else -1L
                val flagsIndex = cursor.getColumnIndex("flags")
                val flags = if (flagsIndex >= 0 && !cursor.isNull(flagsIndex)) cursor.getLong(flagsIndex) else 0L
                var mimeType = resolver.getType(uri) ?: "text/plain"
                val mimeIndex = cursor.getColumnIndex("mime_type")
                if (mimeIndex >= 0 && !cursor.isNull(mimeIndex)) {
                    mimeType = cursor.getString(mimeIndex)
                }
                return mapOf(
                    "uri" to uri.toString(),
                    "name" to name,
                    "size" to size,
                    "flags" to flags,
                    "mimeType" to mimeType,
                )
            }
        }
        throw ConversionException("文件或目录已失效，请重新选择")
    }

    /**
     * Shares the busy flag with startTask, so a picker cannot open while a task runs. The result
     * is kept in pendingPicker and answered outside this method for request code 4702 (folder) or
     * 4701 (file).
     */
    fun openPicker(tree: Boolean, result: MethodChannel.Result) {
        if (!busy.compareAndSet(false, true)) {
            result.error(
                "busy",
                "请等待当前文件操作结束",
                null
            )
            return
        }
        cancelRequested.set(false)
        val intent = Intent(
            if (tree) Intent.ACTION_OPEN_DOCUMENT_TREE else Intent.ACTION_OPEN_DOCUMENT
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Only folder picks ask for a persistable grant; file picks allow any openable type and a
        // single selection.
        if (tree) intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        else {
            intent.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        try {
            pendingPicker = result
            activity.startActivityForResult(intent, if (tree) 4702 else 4701)
        } catch (_: Exception) {
            pendingPicker = null
            busy.set(false)
            result.error(
                "picker_unavailable",
                "无法打开系统文件选择器",
                null
            )
        }
    }

    fun requireSource(id: String?): SourceRecord {
        val source = sourceFile
        // The cached source is reused only for the same id while its file still exists.
        if (source != null && source.id == id && source.file.exists()) {
            return source
        }
        throw ConversionException("源文件已失效，请重新选择")
    }

    // Returns `name`, or the first "name (n).ext" not yet present in the tree directory.
    fun uniqueChildName(treeUri: Uri, name: String): String {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri, DocumentsContract.getDocumentId(treeUri)
        )
        // Gathers every child name, checking for cancellation on each row and refusing folders of
        // more than 10000 entries.
        val existing = LinkedHashSet<String>()
        val cursor = activity.contentResolver.query(childrenUri, arrayOf("_display_name"), null, null, null)
            ?: throw ConversionException("无法读取输出文件夹")
        cursor.use {
            while (it.moveToNext()) {
                throwIfCancelled()
                if (existing.size >= 10000) {
                    throw ConversionException("文件夹内容过多，请更换位置")
                }
                existing.add(it.getString(0))
            }
        }
        if (name !in existing) return name
        val splitIndex = name.lastIndexOf('.')
        // The number goes before the last dot. For report.txt, with report.txt and report (1).txt
        // present, the result is report (2).txt; at most 10000 numbers are tried.
        for (i in 1 until 10001) {
            val candidate = name.substring(0, splitIndex) + " (" + i + ")" + name.substring(splitIndex)
            if (candidate !in existing) return candidate
        }
        throw ConversionException("同名文件过多")
    }

    companion object {
        /**
         * One thread for all instances, so tasks and cleanups run strictly in the order they were
         * submitted.
         */
        val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun requireWritableDirectory(map: Map<String, Any?>) {
            val ok = map["mimeType"] == DocumentsContract.Document.MIME_TYPE_DIR
                    && (map["flags"] as Long and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE.toLong()) != 0L
            if (!ok) throw ConversionException("请选择可写的输出文件夹")
        }
    }
}
