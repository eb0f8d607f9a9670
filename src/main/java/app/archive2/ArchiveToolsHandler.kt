package app.archive2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.telvator.lmatgf.MainActivity
import app.maintenance.CacheFlags
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.nio.file.attribute.FileTime
import java.util.LinkedList
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.Deflater

class ArchiveToolsHandler(
    val activity: MainActivity,
    messenger: C3.s,
) : j2.n_2, j2.h_2 {
    var eventSink: j2.g? = null
    var pendingPicker: i2.j_2? = null
    var pendingSave: PendingCompression? = null
    val methodChannel = j2.p(messenger, "sample/archive_tools")
    val eventChannel = I4.f(messenger, "sample/archive_tools/events")
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val cancelled = AtomicBoolean(false)
    val operationRunning = AtomicBoolean(false)

    init {
        methodChannel.b(this)
        eventChannel.P(this)
    }

    override fun a(events: j2.g?) {
        eventSink = events
    }

    override fun onCancel() {
        eventSink = null
    }

    override fun onMethodCall(call: j2.m_2, result: j2.o_2) {
        val method = call.a
        // While maintenance cleaning runs, only cancel, cancelCompression, release and secure get
        // through; every other method fails with maintenance_busy.
        if (CacheFlags.cleaning.get() && method !in listOf("cancel", "cancelCompression", "release", "secure")) {
            (result as i2.j_2).b("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null)
            return
        }
        val reply = result as i2.j_2
        when (method) {
            "pickFiles" -> {
                // Only one file operation runs at a time: an open picker, a save location still
                // awaited, or a running job rejects the new request.
                if (pendingPicker != null || pendingSave != null || operationRunning.get()) {
                    reply.b("operation_in_progress", "已有文件操作正在进行", null)
                    return
                }
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                    )
                }
                // This is stored before launching so the activity result can answer it. It is
                // cleared if no picker exists, so later calls are not blocked.
                pendingPicker = reply
                try {
                    activity.startActivityForResult(intent, FILE_PICKER_REQ)
                } catch (_: ActivityNotFoundException) {
                    pendingPicker = null
                    reply.b("file_picker_unavailable", "当前设备没有可用的系统文件选择器", null)
                }
            }
            "startCompression" -> {
                if (pendingPicker != null || pendingSave != null || operationRunning.get()) {
                    reply.b("operation_in_progress", "已有文件操作正在进行", null)
                    return
                }
                // URIs that fail to parse are dropped, and a missing list becomes empty and is
                // rejected below.
                val fileUris = call.a<List<String>>("fileUris")
                    ?.mapNotNull { runCatching { Uri.parse(it) }.getOrNull() }
                    .orEmpty()
                if (fileUris.isEmpty()) {
                    reply.b("no_files", "请先选择需要压缩的文件", null)
                    return
                }
                val requestedName = call.a<String>("outputName")?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "压缩文件.zip"
                // An empty format defaults to zip, and anything outside zip, 7z and tarGzip is
                // refused before a save location is requested.
                val archiveFormat = call.a<String>("archiveFormat")?.takeIf { it.isNotEmpty() } ?: "zip"
                if (archiveFormat !in setOf("zip", "7z", "tarGzip")) {
                    reply.b("unsupported_format", "暂不支持该压缩格式", null)
                    return
                }
                val compressionLevel = call.a<String>("compressionLevel").orEmpty()
                // TAR.GZ archives cannot be encrypted, so the password is dropped for them
                val password = call.a<String>("password")
                    ?.takeIf { it.isNotEmpty() && archiveFormat != "tarGzip" }
                // This is held until the save location is picked, and cleared again if no save
                // picker can be launched.
                pendingSave = PendingCompression(
                    fileUris,
                    archiveFormat,
                    compressionLevel,
                    password,
                    reply,
                )
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = when (archiveFormat) {
                        "7z" -> "application/x-7z-compressed"
                        "tarGzip" -> "application/gzip"
                        else -> "application/zip"
                    }
                    putExtra(Intent.EXTRA_TITLE, requestedName)
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                    )
                }
                try {
                    activity.startActivityForResult(intent, FILE_SAVE_REQ)
                } catch (_: ActivityNotFoundException) {
                    pendingSave = null
                    reply.b("save_picker_unavailable", "当前设备没有可用的系统保存位置选择器", null)
                }
            }
            "openDocument" -> {
                val uriText = call.a<String>("uri").orEmpty()
                val mimeType = call.a<String>("mimeType").orEmpty().ifEmpty { "*/*" }
                if (uriText.isEmpty()) {
                    reply.c(false)
                    return
                }
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(uriText), mimeType)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(intent)
                    reply.c(true)
                } catch (_: Exception) {
                    reply.c(false)
                }
            }
            "cancelCompression" -> {
                // This only raises the flag and replies at once. The worker stops at its next
                // throwIfCancelled check, either between entries or per buffer.
                cancelled.set(true)
                reply.c(null)
            }
            else -> reply.a()
        }
    }

    fun dispose() {
        cancelled.set(true)
        pendingPicker?.c(emptyList<Any?>())
        pendingPicker = null
        // The pending save is only answered if no result has already claimed it; postResultOnMain
        // checks the same flag.
        pendingSave?.takeIf { it.isCompleted.compareAndSet(false, true) }?.result
            ?.c(mapOf("cancelled" to true))
        pendingSave = null
        eventSink = null
        methodChannel.b(null)
        eventChannel.P(null)
        // shutdownNow interrupts the worker thread, and throwIfCancelled also reacts to that
        // interrupt.
        executor.shutdownNow()
    }

    fun postResultOnMain(pending: PendingCompression, action: () -> Unit) {
        activity.runOnUiThread {
            // The isCompleted flag lets each request be answered at most once, so a worker result
            // and the cancelled reply from dispose cannot both reach the caller.
            if (pending.isCompleted.compareAndSet(false, true)) action()
        }
    }

    fun writeZip(uri: Uri, files: ArrayList<DocumentInfo>, level: String, password: CharArray?, tracker: CompressionProgressTracker) {
        // A null stream from the resolver is reported as an error instead of writing nothing.
        activity.contentResolver.openOutputStream(uri, "w")?.use { raw ->
            BufferedOutputStream(raw, BUFFER_SIZE).use { buffered ->
                d3.j_2(buffered, password).use { zip ->
                    val names = linkedSetOf<String>()
                    // Entries keep the order of files, and names are deduplicated within this
                    // archive only.
                    files.forEach { info ->
                        throwIfCancelled()
                        val entryName = uniqueEntryName(info.name, names)
                        zip.c(buildCompressionOptions(info, level, password != null, entryName))
                        writeEntryData(info, tracker) { buffer, length ->
                            zip.write(buffer, 0, length)
                        }
                        zip.a()
                    }
                }
            }
        } ?: throw IllegalStateException("无法创建 ZIP 压缩文件")
    }

    fun writeTarGzip(uri: Uri, files: ArrayList<DocumentInfo>, level: String, tracker: CompressionProgressTracker) {
        activity.contentResolver.openOutputStream(uri, "w")?.use { raw ->
            BufferedOutputStream(raw, BUFFER_SIZE).use { buffered ->
                val gzipParameters = r3.f()
                gzipParameters.b(
                    when (level) {
                        "fast" -> Deflater.BEST_SPEED
                        "maximum" -> Deflater.BEST_COMPRESSION
                        else -> Deflater.DEFAULT_COMPRESSION
                    },
                )
                gzipParameters.a = BUFFER_SIZE
                r3.e(buffered, gzipParameters).use { gzip ->
                    m3.d(gzip).use { tar ->
                        tar.h = 3
                        tar.i = 2
                        tar.n = true
                        val names = linkedSetOf<String>()
                        files.forEach { info ->
                            throwIfCancelled()
                            val entryName = uniqueEntryName(info.name, names)
                            val entry = m3.a_2(entryName)
                            entry.i(info.size)
                            // Entries get the current time, not the source file's modification
                            // time.
                            val time = FileTime.fromMillis(System.currentTimeMillis())
                            Objects.requireNonNull(time, "time")
                            entry.f_2 = time
                            tar.s(entry)
                            writeEntryData(info, tracker) { buffer, length ->
                                tar.write(buffer, 0, length)
                            }
                            tar.i()
                        }
                    }
                }
            }
        } ?: throw IllegalStateException("无法创建 TAR.GZ 压缩文件")
    }

    fun writeSevenZip(uri: Uri, files: ArrayList<DocumentInfo>, level: String, password: CharArray?, tracker: CompressionProgressTracker) {
        val resolver = activity.contentResolver
        // "rwt" is not supported by every provider; fall back to "rw" and truncate manually
        val pfd = runCatching { resolver.openFileDescriptor(uri, "rwt") }.getOrNull()
            ?: resolver.openFileDescriptor(uri, "rw")
            ?: throw IllegalStateException("无法创建 7Z 压缩文件")
        pfd.use { parcel ->
            FileOutputStream(parcel.fileDescriptor).use { output ->
                output.channel.truncate(0)
                output.channel.position(0)
                l3.B_2(output.channel, password).use { archive ->
                    val preset = when (level) {
                        "fast" -> 1
                        "maximum" -> 6
                        else -> 4
                    }
                    val lzma2Options = T4.o_2(0)
                    lzma2Options.e(preset)
                    // Content methods are kept in reverse order
                    val contentMethods = LinkedList<l3.y>()
                    for (method in listOf(l3.y(l3.x.LZMA2, lzma2Options))) {
                        contentMethods.addFirst(method)
                    }
                    archive.j = contentMethods
                    val names = linkedSetOf<String>()
                    files.forEach { info ->
                        throwIfCancelled()
                        val entry = l3.p()
                        entry.a = uniqueEntryName(info.name, names)
                        // An unknown size (-1) leaves the entry's size field untouched.
                        if (info.size >= 0) entry.p = info.size
                        archive.b_3.add(entry)
                        writeEntryData(info, tracker) { buffer, length ->
                            archive.write(buffer, 0, length)
                        }
                        archive.a()
                    }
                }
            }
        }
    }

    fun writeEntryData(info: DocumentInfo, tracker: CompressionProgressTracker, write: (ByteArray, Int) -> Unit) {
        activity.contentResolver.openInputStream(info.uri)?.use { raw ->
            BufferedInputStream(raw, BUFFER_SIZE).use { input ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    throwIfCancelled()
                    val read = input.read(buffer)
                    if (read < 0) break
                    write(buffer, read)
                    tracker.processedBytes += read
                    // The tracker is shared across all files, so the limit applies to the whole
                    // archive's input. The check runs after the chunk is written, and a total of
                    // exactly 2 GiB does not fail.
                    if (tracker.processedBytes > MAX_ARCHIVE_BYTES) {
                        throw SizeLimitException()
                    }
                    val now = System.currentTimeMillis()
                    // At most one progress event is sent per 100 ms, but processedBytes still
                    // counts every chunk between events.
                    if (now - tracker.lastProgressTime >= 100L) {
                        emitProgress(
                            finished = false,
                            processedBytes = tracker.processedBytes,
                            totalBytes = tracker.totalBytes,
                            currentFileName = info.name,
                            status = "compressing",
                        )
                        tracker.lastProgressTime = now
                    }
                }
            }
        } ?: throw IllegalStateException("无法读取所选文件")
    }

    fun resolveFileInfo(uri: Uri): DocumentInfo {
        val resolver = activity.contentResolver
        var name = "未命名文件"
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        // Fall back to the descriptor size when the provider reports none
        if (size < 0L) {
            // Any failure while opening the descriptor leaves the size at -1, meaning unknown.
            size = runCatching { resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L }
                .getOrDefault(-1L)
        }
        // Path separators and NUL become underscores, so "dir/a.txt" becomes "dir_a.txt" and an
        // entry name never contains a separator. Names that are only whitespace fall back to the
        // default.
        name = name.replace('\\', '_').replace('/', '_').replace('\u0000', '_')
        name = name.trim()
        if (name.isEmpty()) name = "未命名文件"
        return DocumentInfo(uri, name, size, resolver.getType(uri) ?: "application/octet-stream")
    }

    fun emitProgress(
        finished: Boolean,
        processedBytes: Long,
        totalBytes: Long,
        currentFileName: String,
        status: String,
    ) {
        // A finished run always reports 1.0, and an unknown or zero total reports 0.0. Otherwise
        // the ratio is clamped: 3 MiB of 4 MiB gives 0.75, and a file that grew past its reported
        // size still gives 1.0.
        val fraction = when {
            finished -> 1.0
            totalBytes > 0L -> (processedBytes.toDouble() / totalBytes.toDouble())
                .coerceIn(0.0, 1.0)
            else -> 0.0
        }
        // Events are posted to the UI thread. If the listener cancelled in the meantime, eventSink
        // is null and the event is dropped.
        activity.runOnUiThread {
            eventSink?.success(
                mapOf(
                    "fraction" to fraction,
                    "processedBytes" to processedBytes,
                    "totalBytes" to totalBytes,
                    "currentFileName" to currentFileName,
                    "status" to status,
                ),
            )
        }
    }

    fun throwIfCancelled() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            throw CompressionCancelledException()
        }
    }

    companion object {
        private const val FILE_PICKER_REQ = 4101
        private const val FILE_SAVE_REQ = 4102
        private const val BUFFER_SIZE = 64 * 1024
        /**
         * This is 2^31 bytes, i.e. 2 GiB.
         */
        private const val MAX_ARCHIVE_BYTES = 2_147_483_648L

        @JvmStatic
        fun buildCompressionOptions(
            info: DocumentInfo,
            level: String,
            encrypted: Boolean,
            entryName: String,
        ): e3.m_2 {
            val options = e3.m_2()
            options.b = 6
            options.c = false
            options.d = 1
            options.e = 3
            options.f = 2
            options.h = 0L
            options.i = -1L
            options.j = true
            options.a = 2
            // fast maps to 2, maximum to 8, and anything else, including an empty level, to 6.
            // This replaces the 6 set above.
            val compressionLevel = when (level) {
                "fast" -> 2
                "maximum" -> 8
                else -> 6
            }
            options.b = compressionLevel
            options.g = entryName
            // The size is only copied when known; otherwise i keeps -1.
            if (info.size >= 0) {
                options.i = info.size
            }
            if (encrypted) {
                options.c = true
                options.d = 4
                options.e = 3
            }
            return options
        }

        @JvmStatic
        fun uniqueEntryName(name: String, used: LinkedHashSet<String>): String {
            // Every returned name, including generated ones, is added to the set. With "a.txt"
            // twice and then "a (2).txt", the results are "a.txt", "a (2).txt" and "a (2)
            // (2).txt". A leading dot is not an extension, so a repeated ".env" becomes ".env
            // (2)".
            if (used.add(name)) return name
            val dotIndex = name.lastIndexOf('.')
            val stem = if (dotIndex > 0) name.substring(0, dotIndex) else name
            val ext = if (dotIndex > 0) name.substring(dotIndex) else ""
            var index = 2
            while (true) {
                val candidate = "$stem ($index)$ext"
                if (used.add(candidate)) return candidate
                index++
            }
        }
    }
}
