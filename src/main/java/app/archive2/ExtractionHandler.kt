/*
 * Connects a Flutter method channel and event channel to archive work: calls from Dart open the
 * system pickers, list directory children, start an extraction, answer file-name conflicts and
 * cancel. Background jobs are queued on one single-thread executor shared by every instance, so
 * they run one after another. The `busy` flag and the held picker result keep an extraction and a
 * picker from starting while either is in progress. Cancellation is cooperative: `cancel` and
 * `dispose` set flags that `checkCancelled` and the copy and scan loops poll. `needsPassword`
 * copies the document to a cache file, identifies the format from its leading bytes and asks the
 * matching archive library about encryption.
 */
package app.archive2

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.bridge.CallbackRouter
import app.maintenance.CacheFlags
import app.tasks.TaskRunner
import com.github.junrar.Archive
import com.github.junrar.ArchiveOptions
import com.github.junrar.exception.InitDeciphererFailedException
import com.github.junrar.exception.WrongPasswordException
import com.telvator.lmatgf.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import org.apache.commons.compress.PasswordRequiredException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles method calls and is also the event stream handler, so one object owns both the request
 * side and the progress-event side.
 */
class ExtractionHandler(val activity: MainActivity, messenger: CallbackRouter) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    val methodChannel = MethodChannel(messenger, "telvator/extraction")
    val eventChannel = EventChannel(messenger, "telvator/extraction/events")
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Polled through `checkCancelled`. It is reset only when a new extraction starts, so a cancel
     * that arrives between tasks does not affect the next task.
     */
    val taskCancelled = AtomicBoolean(false)
    val busy = AtomicBoolean(false)
    /**
     * Holds conflict answers such as "skip" or "rename:all" for the running extraction. It is
     * cleared at each extract start so that a stale answer cannot reach a new task.
     */
    val conflictChoices = LinkedBlockingQueue<String>()
    var eventSink: EventChannel.EventSink? = null
    var pendingResult: MethodChannel.Result? = null
    /**
     * Replayed to a listener that subscribes late, in `onListen`.
     */
    var pendingEvent: Any? = null
    @Volatile var disposed = false
    /**
     * Volatile because it is written on the platform thread and compared against incoming calls
     * while executor work runs.
     */
    @Volatile var taskId = ""
    @Volatile var conflictId = ""

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // Queues a runner on the shared executor as soon as the handler is built.
        executor.execute(TaskRunner(this, 3))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // While cache cleaning is in progress, only the listed methods get through. Every other
        // call fails immediately with a maintenance error.
        if (CacheFlags.cleaning.get() && call.method !in listOf("cancel", "cancelCompression", "release", "secure")) {
            result.error("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null)
            return
        }
        when (call.method) {
            "pickArchive" -> launchPicker(false, result)
            "pickDirectory" -> launchPicker(true, result)
            "listDirectory" -> executor.execute(PendingTask(call, this, result, 2))
            "extract" -> {
                // If a picker is open, the first check short-circuits and `busy` is left
                // untouched. Otherwise `compareAndSet` lets only one of two racing extract calls
                // claim the flag.
                if (pendingResult != null || !busy.compareAndSet(false, true)) {
                    result.error("busy", "请等待当前任务完成", null)
                    return
                }
                // The local value shadows the field. The task receives `currentTaskId`, which is
                // read back from the volatile field.
                val taskId = call.argument<String>("taskId").orEmpty()
                this.taskId = taskId
                val currentTaskId = this.taskId
                val source = Uri.parse(call.argument<String>("source").orEmpty())
                val destination = Uri.parse(call.argument<String>("destination").orEmpty())
                // An empty or missing password becomes null rather than an empty char array.
                val password = call.argument<String>("password").orEmpty().takeIf { it.isNotEmpty() }?.toCharArray()
                val policy = call.argument<String>("policy") ?: "ask"
                // Both resets happen before the task is submitted, so the new task never sees the
                // previous task's cancel flag or queued answers.
                taskCancelled.set(false)
                conflictChoices.clear()
                executor.execute(ExtractTask(this, currentTaskId, source, destination, password, policy, result))
            }
            "resolveConflict" -> {
                val choice = call.argument<String>("choice")
                // An answer is accepted only if it matches both the current task and conflict IDs
                // and is one of four choices. For example, choice "rename" with applyAll true is
                // queued as "rename:all". A rejected answer is dropped silently, yet the call
                // still reports success.
                if (call.argument<Any>("taskId") == taskId && call.argument<Any>("conflictId") == conflictId && choice in listOf("skip", "rename", "overwrite", "cancel")) {
                    conflictChoices.offer(choice + if (call.argument<Any>("applyAll") == true) ":all" else "")
                }
                result.success(null)
            }
            "cancel" -> {
                // A cancel for any other task ID is ignored.
                if (call.argument<Any>("taskId") == taskId) taskCancelled.set(true)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
        pendingEvent?.let { sink.success(it) }
    }

    override fun onCancel(arguments: Any?) { eventSink = null }

    /**
     * The result is not answered here. It is parked in `pendingResult`, and while it is held,
     * later pickers and extractions are refused.
     */
    fun launchPicker(directory: Boolean, result: MethodChannel.Result) {
        if (pendingResult != null || busy.get()) {
            result.error("busy", "请等待当前文件操作完成", null)
            return
        }
        val intent = Intent(if (directory) Intent.ACTION_OPEN_DOCUMENT_TREE else Intent.ACTION_OPEN_DOCUMENT).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (directory) {
                // Only the directory picker asks for write and persistable grants. The file picker
                // requests read access to a single openable document.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            } else {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
        }
        try {
            pendingResult = result
            activity.startActivityForResult(intent, if (directory) 4202 else 4201)
        } catch (e: Exception) {
            // Cleared when the launch fails, so a failed launch does not block later picks.
            pendingResult = null
            result.error("picker_unavailable", "无法打开系统文件选择器", null)
        }
    }

    /**
     * Reads only the first row of the query. Missing or null columns fall back to a placeholder
     * name, flags 0 and size -1. The MIME type comes from the resolver unless the document's own
     * MIME column has a value.
     */
    fun queryMetadata(uri: Uri): Map<String, Any?> {
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val flagsIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
                var contentType = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                val mimeTypeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                if (mimeTypeIndex >= 0 && !cursor.isNull(mimeTypeIndex)) contentType = cursor.getString(mimeTypeIndex)
                return mapOf(
                    "uri" to uri.toString(),
                    "name" to (cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getString) ?: "未命名文件"),
                    "flags" to (if (flagsIndex >= 0 && !cursor.isNull(flagsIndex)) cursor.getLong(flagsIndex) else 0L),
                    "size" to (if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else -1L),
                    "mimeType" to contentType,
                    "directory" to (contentType == DocumentsContract.Document.MIME_TYPE_DIR)
                )
            }
        }
        // Reached when the query returns null or no rows.
        throw IOException("文件或目录已失效，请重新选择")
    }

    fun needsPassword(uri: Uri): Boolean {
        // The temp file is deleted in `finally` even when probing throws. That includes a partial
        // copy left by an aborted `copyToFile`.
        val dir = File(activity.cacheDir, "extraction").apply { mkdirs() }
        val temp = File.createTempFile("archive-inspect-", ".tmp", dir)
        // These archive library errors while probing count as an encrypted archive
        return try {
            inspectEncryption(uri, temp)
        } catch (e: PasswordRequiredException) {
            true
        } catch (e: WrongPasswordException) {
            true
        } catch (e: InitDeciphererFailedException) {
            true
        } finally {
            temp.delete()
        }
    }

    private fun inspectEncryption(uri: Uri, temp: File): Boolean {
        val raw = activity.contentResolver.openInputStream(uri) ?: throw IOException("无法读取压缩包")
        return raw.buffered().use { stream ->
            stream.mark(8)
            val type = detectArchiveType(stream)
            stream.reset()
            // For gzip, the method answers false at once and skips the copy.
            if (type == "gzip") return@use false
            copyToFile(stream, temp)
            analyzeArchive(type, temp)
        }
    }

    private fun copyToFile(stream: InputStream, output: File) {
        // Copies in 64 KiB chunks and checks `disposed` before each read. The running total is
        // tested before the write, so the chunk that crosses 2 GiB (2,147,483,648 bytes) throws
        // without being written.
        val buffer = ByteArray(65_536)
        var copied = 0L
        output.outputStream().buffered().use { bufferedOutput ->
            while (true) {
                if (disposed) throw IOException("文件选择已取消")
                val read = stream.read(buffer)
                if (read < 0) break
                copied += read
                if (copied > 2L * 1024L * 1024L * 1024L) throw IOException("压缩包不能超过 2 GB")
                bufferedOutput.write(buffer, 0, read)
            }
        }
    }

    /**
     * Handles zip, rar and 7z; any other type is treated as unencrypted. For RAR, the method
     * returns true if the archive or any header is encrypted. If neither is, broken headers throw
     * instead of yielding false. The RAR dictionary size is capped at 64 MiB.
     */
    private fun analyzeArchive(type: String, file: File): Boolean = when (type) {
        "zip" -> ZipFile(file).use { zip -> zip.isEncrypted }
        "rar" -> Archive(file, ArchiveOptions.builder().apply { maxDictionarySize(64L * 1024L * 1024L) }.build()).use { rar -> rar.isEncrypted || rar.fileHeaders.stream().anyMatch { it.isEncrypted } || if (rar.hasBrokenHeaders()) throw IOException("RAR 文件头损坏，无法识别加密状态") else false }
        "7z" -> check7zEncrypted(file)
        else -> false
    }

    private fun check7zEncrypted(file: File): Boolean {
        val builder = SevenZFile.builder()
        builder.setFile(file)
        // 65,536 KiB is a 64 MiB memory cap.
        builder.setMaxMemoryLimitKiB(65_536)
        return builder.get().use { sevenZip ->
            var entries = 0
            var declaredBytes = 0L
            // The first pass checks only declared metadata. It rejects more than 10,000 entries,
            // any negative size, and a running total above 4 GiB. Comparing against the remaining
            // allowance avoids overflow: with 3 GiB already declared, a 1.5 GiB entry exceeds the
            // 1 GiB left and throws.
            for (entry in sevenZip.entries) {
                entries++
                val entrySize = entry.size
                if (entries > 10_000 || entrySize < 0L || entrySize > 4L * 1024L * 1024L * 1024L - declaredBytes) throw IOException("压缩包展开大小或条目数量超过限制")
                declaredBytes += entrySize
            }
            // The second pass walks the entries in order, checks for disposal each time, and
            // returns true at the first AES256SHA256 content method.
            while (true) {
                if (disposed) throw IOException("文件选择已取消")
                val entry = sevenZip.nextEntry ?: break
                if (entry.contentMethods != null && entry.contentMethods.any { it.method == SevenZMethod.AES256SHA256 }) return@use true
            }
            false
        }
    }

    /**
     * Accepts a tree URI, queries only the document ID column of its children, and rebuilds each
     * ID as a document URI under the same tree. The 10,001st row throws, and a null cursor throws
     * as well.
     */
    fun listChildDocuments(uri: Uri): ArrayList<Uri> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        val result = ArrayList<Uri>()
        activity.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                if (result.size >= 10_000) throw IOException("目录条目过多，请选择更小的目录")
                result.add(DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)))
            }
        } ?: throw IOException("无法读取目录")
        return result
    }

    fun dispose() {
        disposed = true
        taskCancelled.set(true)
        // Answering the parked picker result with null ensures the Dart caller receives a reply.
        // The flags make running work stop at its next check.
        pendingResult?.success(null)
        pendingResult = null
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    companion object {
        /**
         * Lives in the companion object, so all handler instances share this one thread.
         */
        val executor = Executors.newSingleThreadExecutor()
        /**
         * Each of the three conditions, a cancel, disposal or thread interruption, surfaces as
         * `InterruptedException`.
         */
        fun checkCancelled(handler: ExtractionHandler) { if (handler.taskCancelled.get() || handler.disposed || Thread.currentThread().isInterrupted) throw InterruptedException() }

        fun detectArchiveType(stream: InputStream): String {
            val bytes = ByteArray(8)
            var total = 0
            // Loops because `read` may return fewer bytes than asked. At end of stream, `total`
            // stays short, and `matchSignature` then rejects any signature longer than `total`.
            while (total < bytes.size) {
                val read = stream.read(bytes, total, bytes.size - total)
                if (read < 0) break
                total += read
            }
            return when {
                matchSignature(total, bytes, 0x50, 0x4B, 3, 4) || matchSignature(total, bytes, 0x50, 0x4B, 5, 6) -> "zip"
                matchSignature(total, bytes, 0x52, 0x61, 0x72, 0x21, 0x1A, 7) -> "rar"
                matchSignature(total, bytes, 0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C) -> "7z"
                matchSignature(total, bytes, 0x1F, 0x8B) -> "gzip"
                else -> throw IOException("不支持此文件，请选择 ZIP、RAR、7Z 或 TAR.GZ 压缩包")
            }
        }

        fun matchSignature(total: Int, bytes: ByteArray, vararg signature: Int): Boolean {
            if (total < signature.size) return false
            // Masking with 0xFF turns signed bytes into 0–255 so they compare equal to the int
            // signature values.
            return signature.indices.all { bytes[it].toInt() and 0xFF == signature[it] }
        }

        /**
         * Walks from the error down its cause chain. The order of the `when` branches sets
         * priority: a wrong password outranks a missing password, which outranks unsupported
         * methods and checksum failures. The fallback is the message of the deepest `IOException`.
         * If that is absent or null, the elvis returns a generic message.
         */
        fun buildErrorMessage(error: Exception) = generateSequence<Throwable>(error) { it.cause }.toList().let { chain ->
            val zipErrorTypes = chain.filterIsInstance<ZipException>().map { it.type }.toMutableList()
            when {
                zipErrorTypes.contains(ZipException.Type.WRONG_PASSWORD) -> "压缩包密码校验未通过，本次解压失败，未生成结果文件。请确认密码后重试。"
                chain.any { it is WrongPasswordException } -> "压缩包密码校验未通过，本次解压失败，未生成结果文件。请确认密码后重试。"
                chain.any { it is PasswordRequiredException } -> "此压缩包需要密码，本次未生成解压文件，请输入密码后重试。"
                zipErrorTypes.contains(ZipException.Type.UNSUPPORTED_ENCRYPTION) -> "暂不支持此压缩包的加密方式，本次未生成解压文件。"
                zipErrorTypes.contains(ZipException.Type.UNKNOWN_COMPRESSION_METHOD) -> "暂不支持此压缩包的压缩算法，本次未生成解压文件。"
                zipErrorTypes.contains(ZipException.Type.CHECKSUM_MISMATCH) -> "压缩包内容校验失败，文件可能损坏或密码不匹配。本次未生成解压文件。"
                // These two branches match on the exception's class simple name, not on its type.
                chain.any { it::class.java.simpleName.contains("Crc", ignoreCase = true) } -> "压缩包内容校验失败，文件可能损坏或密码不匹配。本次未生成解压文件。"
                chain.any { it::class.java.simpleName.contains("Memory", ignoreCase = true) } -> "压缩包所需内存过大，无法在当前设备解压"
                else -> chain.lastOrNull { it is IOException }?.message
            }
        } ?: "解压失败，请检查密码、压缩包完整性及可用空间"
    }
}
