/*
 * Exposes archive tools to Flutter over a method channel and an event channel. It opens the system
 * picker to choose files, opens the save-location picker, and writes the chosen files into a ZIP
 * archive (AES when a password is given), a 7z archive (with optional password) or a tar.gz
 * archive. onMethodCall parks the caller's Result in pendingPicker or pendingSave before it
 * launches a picker. Those two fields, together with operationRunning, act as a gate that allows
 * one file operation at a time. The three writers share uniqueEntryName, writeEntryData and a
 * progress tracker, whose running byte count drives throttled events through emitProgress.
 * Cancellation is a shared flag that is checked between entries and between buffer reads.
 */
package app.archive2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.telvator.lmatgf.MainActivity
import app.maintenance.CacheFlags
import app.bridge.CallbackRouter
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.AesVersion
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipParameters
import org.tukaani.xz.LZMA2Options
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.nio.file.attribute.FileTime
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.Deflater

/**
 * Registers itself on both channels during construction, so creating an instance is enough to
 * start receiving calls; dispose removes both registrations.
 */
class ArchiveToolsHandler(
    val activity: MainActivity,
    messenger: CallbackRouter,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel; while it is null, progress events are dropped
     * without error.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * Non-null while a pickFiles call is waiting for the picker, and during that time it blocks
     * both pickFiles and startCompression.
     */
    var pendingPicker: MethodChannel.Result? = null
    /**
     * Holds the URIs, format, level, password and Result of a startCompression call while the
     * save-location picker is open.
     */
    var pendingSave: PendingCompression? = null
    val methodChannel = MethodChannel(messenger, "sample/archive_tools")
    val eventChannel = EventChannel(messenger, "sample/archive_tools/events")
    /**
     * A single thread means queued work runs one task at a time; dispose calls shutdownNow, and
     * throwIfCancelled notices the resulting interrupt.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read by throwIfCancelled; cancelCompression and dispose set it.
     */
    val cancelled = AtomicBoolean(false)
    /**
     * Treated as busy together with the two pending fields in both picker-launching branches.
     */
    val operationRunning = AtomicBoolean(false)

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        // While CacheFlags.cleaning is set, every method except the four listed names is rejected;
        // of those four, only cancelCompression has a branch below, so the others reach
        // notImplemented.
        if (CacheFlags.cleaning.get() && method !in listOf("cancel", "cancelCompression", "release", "secure")) {
            result.error("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null)
            return
        }
        when (method) {
            "pickFiles" -> {
                // Any picker still awaiting an answer, or a running operation, fails this call at
                // once, so only one Result is ever parked.
                if (pendingPicker != null || pendingSave != null || operationRunning.get()) {
                    result.error("operation_in_progress", "已有文件操作正在进行", null)
                    return
                }
                // Multiple selection of any type; the persistable read grant lets the returned
                // URIs be opened again after the picker closes.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                    )
                }
                // Stored before launching so the picker's answer can find it; the catch clears it
                // again so a missing picker does not leave the gate closed.
                pendingPicker = result
                try {
                    activity.startActivityForResult(intent, FILE_PICKER_REQ)
                } catch (_: ActivityNotFoundException) {
                    pendingPicker = null
                    result.error("file_picker_unavailable", "当前设备没有可用的系统文件选择器", null)
                }
            }
            "startCompression" -> {
                if (pendingPicker != null || pendingSave != null || operationRunning.get()) {
                    result.error("operation_in_progress", "已有文件操作正在进行", null)
                    return
                }
                // A missing list becomes empty, and entries whose parse throws are dropped; an
                // empty result then fails with no_files.
                val fileUris = call.argument<List<String>>("fileUris")
                    ?.mapNotNull { runCatching { Uri.parse(it) }.getOrNull() }
                    .orEmpty()
                if (fileUris.isEmpty()) {
                    result.error("no_files", "请先选择需要压缩的文件", null)
                    return
                }
                // The name is only a suggested title for the save picker; for example, "  " trims
                // to "" and falls back to the default name.
                val requestedName = call.argument<String>("outputName")?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "压缩文件.zip"
                // A missing or empty format means zip, and any other value is rejected before any
                // state is stored.
                val archiveFormat = call.argument<String>("archiveFormat")?.takeIf { it.isNotEmpty() } ?: "zip"
                if (archiveFormat !in setOf("zip", "7z", "tarGzip")) {
                    result.error("unsupported_format", "暂不支持该压缩格式", null)
                    return
                }
                // A missing level becomes "", which every writer maps to its default level.
                val compressionLevel = call.argument<String>("compressionLevel").orEmpty()
                // TAR.GZ archives cannot be encrypted, so the password is dropped for them
                val password = call.argument<String>("password")
                    ?.takeIf { it.isNotEmpty() && archiveFormat != "tarGzip" }
                // Parked before the save picker launches; its Result is answered later, at most
                // once, through isCompleted.
                pendingSave = PendingCompression(
                    fileUris,
                    archiveFormat,
                    compressionLevel,
                    password,
                    result,
                )
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // The MIME type follows the format so the picker offers a matching type; zip
                    // is the fallback branch.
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
                    result.error("save_picker_unavailable", "当前设备没有可用的系统保存位置选择器", null)
                }
            }
            "openDocument" -> {
                // With no URI the call answers false without launching anything; a missing MIME
                // type becomes a wildcard.
                val uriText = call.argument<String>("uri").orEmpty()
                val mimeType = call.argument<String>("mimeType").orEmpty().ifEmpty { "*/*" }
                if (uriText.isEmpty()) {
                    result.success(false)
                    return
                }
                // Any failure, including no app able to view the URI, is reported as false rather
                // than as a channel error.
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(uriText), mimeType)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(intent)
                    result.success(true)
                } catch (_: Exception) {
                    result.success(false)
                }
            }
            "cancelCompression" -> {
                // Only raises the flag and replies at once; a running copy loop sees the flag at
                // its next check and throws CompressionCancelledException.
                cancelled.set(true)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Sets the cancel flag first so a running writer stops, then answers parked results,
     * unregisters from both channels and finally interrupts the executor thread.
     */
    fun dispose() {
        cancelled.set(true)
        // A waiting picker caller receives an empty list, the same as choosing nothing.
        pendingPicker?.success(emptyList<Any?>())
        pendingPicker = null
        // The compareAndSet lets this reply race safely with postResultOnMain, so the save Result
        // receives exactly one answer; here that answer is the cancelled map.
        pendingSave?.takeIf { it.isCompleted.compareAndSet(false, true) }?.result
            ?.success(mapOf("cancelled" to true))
        pendingSave = null
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        executor.shutdownNow()
    }

    /**
     * Runs the action on the UI thread, where Flutter replies must be made, and only when this
     * call is the first to flip isCompleted; later calls for the same request do nothing.
     */
    fun postResultOnMain(pending: PendingCompression, action: () -> Unit) {
        activity.runOnUiThread {
            if (pending.isCompleted.compareAndSet(false, true)) action()
        }
    }

    /**
     * A null password writes plain entries. Each file gets a cancel check, a unique name, its own
     * ZipParameters and a streamed copy. A null output stream raises IllegalStateException.
     */
    fun writeZip(uri: Uri, files: ArrayList<DocumentInfo>, level: String, password: CharArray?, tracker: CompressionProgressTracker) {
        activity.contentResolver.openOutputStream(uri, "w")?.use { raw ->
            BufferedOutputStream(raw, BUFFER_SIZE).use { buffered ->
                ZipOutputStream(buffered, password).use { zip ->
                    val names = linkedSetOf<String>()
                    files.forEach { info ->
                        throwIfCancelled()
                        val entryName = uniqueEntryName(info.name, names)
                        zip.putNextEntry(buildCompressionOptions(info, level, password != null, entryName))
                        writeEntryData(info, tracker) { buffer, length ->
                            zip.write(buffer, 0, length)
                        }
                        zip.closeEntry()
                    }
                }
            }
        } ?: throw IllegalStateException("无法创建 ZIP 压缩文件")
    }

    /**
     * Tar runs inside gzip; the nested use blocks close tar, then gzip, then the buffer, then the
     * raw stream, so each layer flushes into the next.
     */
    fun writeTarGzip(uri: Uri, files: ArrayList<DocumentInfo>, level: String, tracker: CompressionProgressTracker) {
        activity.contentResolver.openOutputStream(uri, "w")?.use { raw ->
            BufferedOutputStream(raw, BUFFER_SIZE).use { buffered ->
                val gzipParameters = GzipParameters()
                // Maps fast to level 1, maximum to 9, and anything else to Deflater's default of
                // -1.
                gzipParameters.setCompressionLevel(
                    when (level) {
                        "fast" -> Deflater.BEST_SPEED
                        "maximum" -> Deflater.BEST_COMPRESSION
                        else -> Deflater.DEFAULT_COMPRESSION
                    },
                )
                gzipParameters.setBufferSize(BUFFER_SIZE)
                GzipCompressorOutputStream(buffered, gzipParameters).use { gzip ->
                    TarArchiveOutputStream(gzip).use { tar ->
                        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                        // POSIX big-number mode lets sizes that do not fit the classic header be
                        // carried in PAX headers.
                        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                        // Non-ASCII names, such as the default Chinese file name, are written to a
                        // PAX header so they survive intact.
                        tar.setAddPaxHeadersForNonAsciiNames(true)
                        val names = linkedSetOf<String>()
                        files.forEach { info ->
                            throwIfCancelled()
                            val entryName = uniqueEntryName(info.name, names)
                            val entry = TarArchiveEntry(entryName)
                            // A tar header carries the size before the data, so the bytes copied
                            // afterwards must match this value.
                            entry.setSize(info.size)
                            // Every entry gets the time of writing, not the source file's
                            // modification time.
                            entry.setLastModifiedTime(FileTime.fromMillis(System.currentTimeMillis()))
                            tar.putArchiveEntry(entry)
                            writeEntryData(info, tracker) { buffer, length ->
                                tar.write(buffer, 0, length)
                            }
                            tar.closeArchiveEntry()
                        }
                    }
                }
            }
        } ?: throw IllegalStateException("无法创建 TAR.GZ 压缩文件")
    }

    /**
     * SevenZOutputFile needs a seekable channel, so this writer opens a file descriptor instead of
     * an output stream.
     */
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
                SevenZOutputFile(output.channel, password).use { archive ->
                    val preset = when (level) {
                        "fast" -> 1
                        "maximum" -> 6
                        else -> 4
                    }
                    val lzma2Options = LZMA2Options()
                    lzma2Options.setPreset(preset)
                    archive.setContentMethods(listOf(SevenZMethodConfiguration(SevenZMethod.LZMA2, lzma2Options)))
                    val names = linkedSetOf<String>()
                    files.forEach { info ->
                        throwIfCancelled()
                        val entry = SevenZArchiveEntry()
                        entry.name = uniqueEntryName(info.name, names)
                        // The size is set only when known, so an unknown size (-1) leaves the
                        // entry's default.
                        if (info.size >= 0) entry.size = info.size
                        archive.putArchiveEntry(entry)
                        writeEntryData(info, tracker) { buffer, length ->
                            archive.write(buffer, 0, length)
                        }
                        archive.closeArchiveEntry()
                    }
                }
            }
        }
    }

    /**
     * Copies one document in BUFFER_SIZE chunks through the caller's write lambda and adds each
     * chunk to the tracker shared by the whole archive.
     */
    fun writeEntryData(info: DocumentInfo, tracker: CompressionProgressTracker, write: (ByteArray, Int) -> Unit) {
        activity.contentResolver.openInputStream(info.uri)?.use { raw ->
            BufferedInputStream(raw, BUFFER_SIZE).use { input ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    throwIfCancelled()
                    // Cancellation is checked before every read, so a stop takes effect within one
                    // chunk of at most 64 KiB.
                    val read = input.read(buffer)
                    if (read < 0) break
                    write(buffer, read)
                    tracker.processedBytes += read
                    // The limit applies to the running total over all files and is checked after
                    // the write; for example, two 1.5 GB files fail partway through the second
                    // one.
                    if (tracker.processedBytes > MAX_ARCHIVE_BYTES) {
                        throw CompressionException()
                    }
                    val now = System.currentTimeMillis()
                    // Progress is throttled to at most one event every 100 ms; lastProgressTime is
                    // only updated when an event is sent.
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

    /**
     * Reads the display name and size from the provider. If no size is reported, it falls back to
     * the descriptor size, then cleans the name. The MIME type defaults to
     * application/octet-stream.
     */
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
            // statSize can itself be -1, and any exception also leaves -1, which the writers treat
            // as an unknown size.
            size = runCatching { resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L }
                .getOrDefault(-1L)
        }
        // Backslash, slash and NUL become underscores, so every entry name is flat; for example,
        // "a/b\c.txt" becomes "a_b_c.txt".
        name = name.replace('\\', '_').replace('/', '_').replace('\u0000', '_')
        name = name.trim()
        // Trimming can empty a name, for example "   ", so the default name is applied after the
        // cleanup.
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
        // Finished forces 1.0, and an unknown or zero total gives 0.0; clamping covers a processed
        // count above the total, for example 12 of 10 bytes gives 1.0, while 3 of 12 gives 0.25.
        val fraction = when {
            finished -> 1.0
            totalBytes > 0L -> (processedBytes.toDouble() / totalBytes.toDouble())
                .coerceIn(0.0, 1.0)
            else -> 0.0
        }
        // eventSink is read when the post runs, so events queued after onCancel are dropped.
        activity.runOnUiThread {
            eventSink?.success(
                mapOf(
                    "progress" to fraction,
                    "processedBytes" to processedBytes,
                    "totalBytes" to totalBytes,
                    "currentFileName" to currentFileName,
                    "status" to status,
                ),
            )
        }
    }

    /**
     * The interrupt check is what lets dispose's shutdownNow stop a writer that has not seen the
     * flag.
     */
    fun throwIfCancelled() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            throw CompressionCancelledException()
        }
    }

    companion object {
        /**
         * Request codes that tell the file picker's results apart from the save-location picker's.
         */
        private const val FILE_PICKER_REQ = 4101
        private const val FILE_SAVE_REQ = 4102
        /**
         * 64 KiB; it is used for the buffered streams, the copy buffer and the gzip buffer.
         */
        private const val BUFFER_SIZE = 64 * 1024
        /**
         * 2,147,483,648 bytes, the upper bound on the total bytes read across all selected files.
         */
        const val MAX_ARCHIVE_BYTES = 2_147_483_648L

        /**
         * Fills every field with a default first, then applies the level, name, size and
         * encryption. DEFLATE is always used, with AES-256 version 2 when encrypted.
         */
        @JvmStatic
        fun buildCompressionOptions(
            info: DocumentInfo,
            level: String,
            encrypted: Boolean,
            entryName: String,
        ): ZipParameters {
            val options = ZipParameters()
            options.compressionLevel = CompressionLevel.NORMAL
            options.isEncryptFiles = false
            options.encryptionMethod = EncryptionMethod.NONE
            options.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
            options.aesVersion = AesVersion.TWO
            // Every entry gets a zero timestamp.
            options.lastModifiedFileTime = 0L
            options.entrySize = -1L
            // The extended local header puts the CRC and sizes after the data, so an entry can be
            // streamed without knowing them in advance.
            options.isWriteExtendedLocalFileHeader = true
            options.compressionMethod = CompressionMethod.DEFLATE
            // fast maps to FASTEST, maximum to MAXIMUM, and anything else, including an empty
            // level, to NORMAL. This replaces the NORMAL set above.
            options.compressionLevel = when (level) {
                "fast" -> CompressionLevel.FASTEST
                "maximum" -> CompressionLevel.MAXIMUM
                else -> CompressionLevel.NORMAL
            }
            options.fileNameInZip = entryName
            // The size is only copied when known; otherwise entrySize keeps -1.
            if (info.size >= 0) {
                options.entrySize = info.size
            }
            if (encrypted) {
                options.isEncryptFiles = true
                options.encryptionMethod = EncryptionMethod.AES
                options.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
            }
            return options
        }

        @JvmStatic
        fun uniqueEntryName(name: String, used: LinkedHashSet<String>): String {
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
