package app.archive2

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.maintenance.CacheFlags
import app.tasks.TaskRunner
import com.telvator.lmatgf.MainActivity
import l3.y
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

internal class ExtractionHandler(val activity: MainActivity, messenger: C3.s) : j2.n_2, j2.h_2 {
    val methodChannel = j2.p(messenger, "telvator/extraction")
    val eventChannel = I4.f(messenger, "telvator/extraction/events")
    val mainHandler = Handler(Looper.getMainLooper())
    val taskCancelled = AtomicBoolean(false)
    val busy = AtomicBoolean(false)
    val conflictChoices = LinkedBlockingQueue<String>()
    var eventSink: j2.g? = null
    var pendingResult: i2.j_2? = null
    var pendingEvent: Any? = null
    @Volatile var disposed = false
    @Volatile var taskId = ""
    @Volatile var conflictId = ""

    init {
        methodChannel.b(this)
        eventChannel.P(this)
        executor.execute(TaskRunner(this, 3))
    }

    override fun onMethodCall(call: j2.m_2, result: j2.o_2) {
        val callback = result as i2.j_2
        // While cache cleaning runs, only the cancel, release and secure style calls go through;
        // everything else is refused.
        if (CacheFlags.cleaning.get() && call.a !in listOf("cancel", "cancelCompression", "release", "secure")) {
            callback.b("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null)
            return
        }
        when (call.a) {
            "pickArchive" -> launchPicker(false, callback)
            "pickDirectory" -> launchPicker(true, callback)
            "listDirectory" -> executor.execute(PendingTask(call, this, callback, 2))
            "extract" -> {
                // Only one extraction may run at a time, and none while a picker result is still
                // pending; compareAndSet claims busy atomically so two calls cannot both pass.
                if (pendingResult != null || !busy.compareAndSet(false, true)) {
                    callback.b("busy", "请等待当前任务完成", null)
                    return
                }
                val taskId = call.a<String>("taskId").orEmpty()
                this.taskId = taskId
                // The task gets its own copy of the id, so a later extract call that overwrites
                // the field cannot change the id this task reports under.
                val currentTaskId = this.taskId
                val source = Uri.parse(call.a<String>("source").orEmpty())
                val destination = Uri.parse(call.a<String>("destination").orEmpty())
                // An empty or absent password becomes null rather than an empty char array.
                val password = call.a<String>("password").orEmpty().takeIf { it.isNotEmpty() }?.toCharArray()
                val policy = call.a<String>("policy") ?: "ask"
                // A cancel flag or conflict answers left over from an earlier task must not reach
                // the new one.
                taskCancelled.set(false)
                conflictChoices.clear()
                executor.execute(ExtractTask(this, currentTaskId, source, destination, password, policy, callback))
            }
            "resolveConflict" -> {
                val choice = call.a<String>("choice")
                // Answers are taken only when both taskId and conflictId match the current ones,
                // so a reply to an older prompt is dropped. With applyAll the queued value gets an
                // ":all" suffix, e.g. "skip:all".
                if (call.a<Any>("taskId") == taskId && call.a<Any>("conflictId") == conflictId && choice in listOf("skip", "rename", "overwrite", "cancel")) {
                    conflictChoices.offer(choice + if (call.a<Any>("applyAll") == true) ":all" else "")
                }
                // The call succeeds even when the answer was ignored.
                callback.c(null)
            }
            "cancel" -> {
                if (call.a<Any>("taskId") == taskId) taskCancelled.set(true)
                callback.c(null)
            }
            else -> callback.a()
        }
    }

    override fun a(sink: j2.g) {
        eventSink = sink
        // An event stored before a listener attached is replayed to the new sink.
        pendingEvent?.let { sink.a(it) }
    }

    override fun onCancel() { eventSink = null }

    fun launchPicker(directory: Boolean, result: i2.j_2) {
        if (pendingResult != null || busy.get()) {
            result.b("busy", "请等待当前文件操作完成", null)
            return
        }
        val intent = Intent(if (directory) Intent.ACTION_OPEN_DOCUMENT_TREE else Intent.ACTION_OPEN_DOCUMENT).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (directory) {
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            } else {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
        }
        try {
            // Set before launching so the activity result can be delivered, and cleared again if
            // no picker can start.
            pendingResult = result
            activity.startActivityForResult(intent, if (directory) 4202 else 4201)
        } catch (e: Exception) {
            pendingResult = null
            result.b("picker_unavailable", "无法打开系统文件选择器", null)
        }
    }

    fun queryMetadata(uri: Uri): Map<String, Any?> {
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val flagsIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
                // The cursor's MIME column, when present, overrides the resolver type, and
                // octet-stream is the last fallback.
                var contentType = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                val mimeType = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                if (mimeType >= 0 && !cursor.isNull(mimeType)) contentType = cursor.getString(mimeType)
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
        // A null cursor or one with no rows means the document is gone.
        throw IOException("文件或目录已失效，请重新选择")
    }

    fun needsPassword(uri: Uri): Boolean {
        val dir = File(activity.cacheDir, "extraction").apply { mkdirs() }
        val temp = File.createTempFile("archive-inspect-", ".tmp", dir)
        // These archive library errors while probing count as an encrypted archive
        return try {
            inspectEncryption(uri, temp)
        } catch (e: j3.c) {
            true
        } catch (e: z0.g) {
            true
        } catch (e: z0.d) {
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
            // Gzip is reported as not encrypted without copying the stream.
            if (type == "gzip") return@use false
            copyToFile(stream, temp)
            analyzeArchive(type, temp)
        }
    }

    private fun copyToFile(stream: InputStream, output: File) {
        val buffer = ByteArray(65_536)
        var copied = 0L
        output.outputStream().buffered().use { bufferedOutput ->
            while (true) {
                if (disposed) throw IOException("文件选择已取消")
                val read = stream.read(buffer)
                if (read < 0) break
                copied += read
                // The cap is 2,147,483,648 bytes. It is checked before each write, so the temp
                // file never grows past it.
                if (copied > 2L * 1024L * 1024L * 1024L) throw IOException("压缩包不能超过 2 GB")
                bufferedOutput.write(buffer, 0, read)
            }
        }
    }

    private fun analyzeArchive(type: String, file: File): Boolean = when (type) {
        "zip" -> W2.a_2(file).use { zip -> zip.i() }
        "rar" -> w0.c(file, w0.d().apply { b = 64L * 1024L * 1024L }.a()).use { rar -> rar.v() || rar.l().stream().anyMatch { it.isEncrypted } || if (rar.r()) throw IOException("RAR 文件头损坏，无法识别加密状态") else false }
        "7z" -> check7zEncrypted(file)
        else -> false
    }

    private fun check7zEncrypted(file: File): Boolean {
        val builder = l3.v()
        builder.f = Int.MAX_VALUE
        builder.b_3 = u3.a_2(file, 0)
        builder.f = 65_536
        return builder.k().use { sevenZip ->
            var entries = 0
            var declaredBytes = 0L
            for (entry in sevenZip.c_3.g) {
                entries++
                val entrySize = entry.p
                // The total limit is 4 GiB over at most 10,000 entries. The size is compared with
                // the remaining room rather than summed, so the sum cannot overflow: with 3 GiB
                // declared, a 1.5 GiB entry exceeds the 1 GiB left.
                if (entries > 10_000 || entrySize < 0L || entrySize > 4L * 1024L * 1024L * 1024L - declaredBytes) throw IOException("压缩包展开大小或条目数量超过限制")
                declaredBytes += entrySize
            }
            // Returns true at the first entry that uses the AES256SHA256 coder.
            while (true) {
                if (disposed) throw IOException("文件选择已取消")
                val entry = sevenZip.j() ?: break
                if (!entry.r.isNullOrEmpty() && entry.r.any { (it as y).a == l3.x.AES256SHA256 }) return@use true
            }
            false
        }
    }

    fun listChildDocuments(uri: Uri): ArrayList<Uri> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        val result = ArrayList<Uri>()
        activity.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Listing stops with an error past 10,000 children.
                if (result.size >= 10_000) throw IOException("目录条目过多，请选择更小的目录")
                result.add(DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)))
            }
        } ?: throw IOException("无法读取目录")
        return result
    }

    /**
     * Marks the handler disposed so running loops stop, answers any open picker call with null,
     * and detaches both channels.
     */
    fun dispose() {
        disposed = true
        taskCancelled.set(true)
        pendingResult?.c(null)
        pendingResult = null
        eventSink = null
        methodChannel.b(null)
        eventChannel.P(null)
    }

    companion object {
        /**
         * One thread is shared by every handler instance, so listing and extraction tasks run one
         * after another.
         */
        val executor = Executors.newSingleThreadExecutor()
        /**
         * Cancellation, disposal and thread interruption all surface the same way, as
         * InterruptedException.
         */
        fun checkCancelled(handler: ExtractionHandler) { if (handler.taskCancelled.get() || handler.disposed || Thread.currentThread().isInterrupted) throw InterruptedException() }

        fun detectArchiveType(stream: InputStream): String {
            val bytes = ByteArray(8)
            var total = 0
            // A single read may return fewer bytes. A file shorter than 8 bytes leaves total below
            // 8, and the longer signatures then cannot match.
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
            // Bytes are signed, so they are masked before comparing: byte -68 becomes 188.
            return signature.indices.all { bytes[it].toInt() and 0xFF == signature[it] }
        }

        /**
         * The cause chain is checked in order, wrong password first. Otherwise the message of the
         * last IOException in the chain is used, then the generic text.
         */
        fun buildErrorMessage(error: Exception) = generateSequence<Throwable>(error) { it.cause }.toList().let { chain ->
            val errorRecord = chain.filterIsInstance<a3.b>().map { it.a }.toMutableList()
            when {
                errorRecord.contains(a3.a_2.WRONG_PASSWORD) -> "压缩包密码校验未通过，本次解压失败，未生成结果文件。请确认密码后重试。"
                chain.any { it is z0.g } -> "压缩包密码校验未通过，本次解压失败，未生成结果文件。请确认密码后重试。"
                chain.any { it is j3.c } -> "此压缩包需要密码，本次未生成解压文件，请输入密码后重试。"
                errorRecord.contains(a3.a_2.UNSUPPORTED_ENCRYPTION) -> "暂不支持此压缩包的加密方式，本次未生成解压文件。"
                errorRecord.contains(a3.a_2.UNKNOWN_COMPRESSION_METHOD) -> "暂不支持此压缩包的压缩算法，本次未生成解压文件。"
                errorRecord.contains(a3.a_2.CHECKSUM_MISMATCH) -> "压缩包内容校验失败，文件可能损坏或密码不匹配。本次未生成解压文件。"
                chain.any { it::class.java.simpleName.contains("Crc", ignoreCase = true) } -> "压缩包内容校验失败，文件可能损坏或密码不匹配。本次未生成解压文件。"
                chain.any { it::class.java.simpleName.contains("Memory", ignoreCase = true) } -> "压缩包所需内存过大，无法在当前设备解压"
                else -> chain.lastOrNull { it is IOException }?.message
            }
        } ?: "解压失败，请检查密码、压缩包完整性及可用空间"
    }
}
