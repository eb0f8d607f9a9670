/*
 * Connects a Flutter method channel and event channel to Android's document picker and a document
 * converter, then saves the converted files into a document tree the user chose. Calls arrive in
 * onMethodCall, and picking and converting both claim the shared busy flag, so only one of them
 * runs at a time. Conversion work is queued on a single-thread worker. runConversion checks the
 * chosen input, converts into a per-run cache folder, copies each result into new documents,
 * checks their sizes and hands the outcome to the main thread. Cancellation is polled through
 * checkCancelled at each stage, and documents created before a failure are removed by
 * deleteOutputs.
 */
package app.convert

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.archive2.MapResultCallback
import app.bridge.CallbackRouter
import app.document.DocumentConverter
import app.maintenance.CacheFlags
import com.telvator.lmatgf.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

class FileConversionPlugin(
    val activity: MainActivity,
    messenger: CallbackRouter,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    companion object {
        /**
         * A single shared thread, so queued conversions and cleanup tasks run one after another
         * and never overlap, even across plugin instances.
         */
        val worker = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun listDisplayNames(plugin: FileConversionPlugin, directory: Uri) = plugin.listChildNames(
            cancellable = true,
            directory,
        )

        /**
         * Runs on the worker thread. Both the success and the failure path produce a value in
         * `outcome`, and that value is later invoked on the main thread. The temp folder and the
         * busy flag are released in every case.
         */
        @JvmStatic
        fun runConversion(
            plugin: FileConversionPlugin,
            destinationUri: Uri,
            taskId: String,
            options: ConversionOptions,
            sourceToken: String,
            result: MethodChannel.Result,
        ) {
            // A random name gives each run its own folder under the cache directory, so the
            // finally block can delete it whole.
            val outputDirectory = File(plugin.cacheDirectory(), "output-${UUID.randomUUID()}")
            // Collects every document created in the destination, in creation order, so that a
            // failure can delete them newest first.
            val createdOutputs = ArrayList<Uri>()
            // 其他错误在清理临时目录并释放占用后继续抛出
            val outcome: Any = try {
                plugin.checkCancelled()
                // The selected input is used only while its token still equals `sourceToken` and its
                // cached file still exists. Otherwise the user must pick again.
                val currentSource = plugin.source
                    ?.takeIf { sourceToken == plugin.sourceToken && it.file.exists() }
                    ?: throw IOException("源文件已失效，请重新选择文件")
                // The destination must be a directory whose flags allow creating children; this is
                // checked before any conversion work starts.
                checkWritable(metadata = plugin.queryMetadata(destinationUri))
                plugin.mainHandler.post(RenderTask(plugin, taskId, "preparing", 0, 0, 0))
                // The converter writes into outputDirectory. It gets cancellation and progress
                // hooks built from this plugin.
                val converted = DocumentConverter(
                    CheckReference(plugin),
                    ConvertProgressListener(plugin, outputDirectory, taskId),
                ).convert(currentSource, options, outputDirectory)
                plugin.checkCancelled()
                // An empty result counts as a failure, not as a successful save of nothing.
                if (converted.files.isEmpty()) throw IOException("没有生成转换文件")
                val totalSize = converted.files.fold(0L) { total, item -> total + item.length() }
                // The limit is 512 × 1024 × 1024 = 536,870,912 bytes, summed over all output
                // files.
                if (totalSize > 512L * 1024 * 1024) throw IOException("转换结果超过 512 MB，请缩小文件或页码范围")

                val sourceName = currentSource.name
                // Strips the last extension, then replaces backslash, slash, colon and control
                // characters with '_', trims the result and caps it at 80 chars. "a/b:c.txt"
                // becomes "a_b_c", and a name with no dot is kept whole. A result that is empty,
                // "." or ".." falls back to the default name.
                val safeSourceName = Pattern.compile("[\\\\/:\\x00-\\x1f]")
                    .matcher(sourceName.substringBeforeLast('.', sourceName))
                    .replaceAll("_")
                    .trim()
                    .take(80)
                    .ifEmpty { "转换文件" }
                    .let { if (it == "." || it == "..") "转换文件" else it }
                // Read once, before anything is created. Only the new folder name or the single
                // output name is checked against it.
                val existingNames = listDisplayNames(plugin, destinationUri)
                // Several outputs go into one new subfolder, and that folder is recorded first so
                // that cleanup deletes it last. A single output goes straight into the
                // destination.
                val targetRoot = if (converted.files.size > 1) {
                    (DocumentsContract.createDocument(
                        plugin.activity.contentResolver,
                        destinationUri,
                        DocumentsContract.Document.MIME_TYPE_DIR,
                        uniqueName("${safeSourceName}_转换", existingNames),
                    ) ?: throw IOException("无法创建结果文件夹")).also { createdOutputs.add(it) }
                } else destinationUri
                plugin.mainHandler.post(RenderTask(
                    plugin,
                    taskId,
                    "saving",
                    0,
                    converted.files.size,
                    0,
                ))
                val outputs = converted.files.mapIndexed { index, source ->
                    plugin.checkCancelled()
                    // One file is named from the source name and the target extension, for example
                    // "report.pdf", made unique against the destination. Several files sit inside
                    // the new folder and use the source name plus each temp file's own name.
                    val displayName = if (converted.files.size == 1) {
                        uniqueName("$safeSourceName.${options.target}", existingNames)
                    } else {
                        "${safeSourceName}_${source.name}"
                    }
                    val mimeType = mimeTypeFor(options.target)
                    val destination = (DocumentsContract.createDocument(
                        plugin.activity.contentResolver,
                        targetRoot,
                        mimeType,
                        displayName,
                    ) ?: throw IOException("无法创建输出文件，请检查授权和可用空间")).also { createdOutputs.add(it) }
                    // Counts the bytes actually written, so the copy can be checked against the
                    // temp file's length.
                    var copiedSize = 0L
                    val output = plugin.activity.contentResolver.openOutputStream(destination, "w")
                        ?: throw IOException("输出位置不可写，请重新选择")
                    output.buffered(8192).use { sink ->
                        source.inputStream().buffered(8192).use { input ->
                            val buffer = ByteArray(65536)
                            // Copies in 64 KiB chunks and checks for cancellation before each
                            // read, so a large copy can stop partway through.
                            while (true) {
                                plugin.checkCancelled()
                                val read = input.read(buffer)
                                if (read < 0) break
                                sink.write(buffer, 0, read)
                                copiedSize += read
                            }
                        }
                    }
                    // Queried after the streams are closed, so the size the provider reports
                    // reflects the finished write.
                    val metadata = plugin.queryMetadata(destination)
                    if (copiedSize != source.length()) throw IOException("保存后的文件大小不完整")
                    // 提供方报告了大小时，要求与实际写入的字节数一致
                    val reportedSize = metadata["size"] as Long
                    // A size of -1 means the provider gave none, and then only the local byte
                    // count is checked.
                    if (reportedSize >= 0 && metadata["size"] != copiedSize) throw IOException("保存后的文件大小不完整")
                    // Reads one byte back to confirm the provider can serve the content it reports
                    // as non-empty.
                    plugin.activity.contentResolver.openInputStream(destination)?.use { input ->
                        if (copiedSize > 0 && input.read() < 0) throw IOException("输出文件为空")
                    } ?: throw IOException("保存后无法读取输出文件")
                    // The copied byte count and the chosen MIME type override whatever the
                    // provider reported.
                    metadata + mapOf("size" to copiedSize, "mimeType" to mimeType)
                        .also {
                            // Progress counts from 1 up to the number of files after each save.
                            plugin.mainHandler.post(RenderTask(
                                plugin,
                                taskId,
                                "saving",
                                index + 1,
                                converted.files.size,
                                0,
                            ))
                        }
                }

                // A cancel that arrives during the last copy still fails the run here, and the
                // outputs are then deleted.
                plugin.checkCancelled()
                // From here the outputs are kept. Emptying the list means the catch blocks would
                // have nothing to delete.
                createdOutputs.clear()
                MapResultCallback(
                    result,
                    mapOf(
                        "taskId" to taskId,
                        "files" to outputs,
                        "directoryUri" to targetRoot.toString(),
                        "warning" to converted.warning,
                        "sourceName" to currentSource.name,
                        "size" to outputs.fold(0L) { total, item -> total + item["size"] as Long },
                    ),
                    1,
                )
            } catch (error: Exception) {
                // Deletion runs before the callback is built, so the callback can report whether
                // anything was left behind.
                val leftBehind = plugin.deleteOutputs(createdOutputs)
                ConversionResultCallback(
                    result,
                    plugin.cancelRequested.get() || plugin.cancelled,
                    plugin,
                    error,
                    leftBehind,
                )
            } catch (error: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own branch; it
                // still removes the outputs created so far.
                MemoryLimitCallback(
                    result,
                    plugin.deleteOutputs(createdOutputs),
                    0,
                )
            } finally {
                // Runs on success and on failure alike, so the converted temp files never outlive
                // the run.
                runCatching { outputDirectory.deleteRecursively() }
                plugin.busy.set(false)
            }
            // After release() the outcome is never invoked. Otherwise it runs on the main thread
            // as a function.
            plugin.mainHandler.post { if (!plugin.cancelled) (outcome as () -> Any?).invoke() }
        }

        /**
         * CharacterCodingException is a subclass of IOException, so its branch must come before
         * the IOException branch to be reached. Other IOExceptions show their own message.
         */
        @JvmStatic
        fun errorMessage(exception: Exception) = when (exception) {
            is SecurityException -> "文件授权已失效，请重新选择文件或输出位置"
            is CharacterCodingException -> "无法识别文本编码，请使用 UTF-8、UTF-16 或 GB18030 文本"
            is IOException -> exception.message ?: "文件处理失败，请检查文件和可用空间"
            else -> "转换失败，请检查文件是否完整或更换文件后重试"
        }

        /**
         * Any extension not listed here is saved as text/plain.
         */
        @JvmStatic
        fun mimeTypeFor(extension: String) = when (extension) {
            "pdf" -> "application/pdf"
            "jpg" -> "image/jpeg"
            "png" -> "image/png"
            else -> "text/plain"
        }

        @JvmStatic
        fun checkWritable(metadata: Map<String, Any?>) {
            // Missing flags default to 0 in queryMetadata, so a directory with no flags column is
            // treated as not writable.
            if (metadata["directory"] == true) {
                val flags = metadata["flags"] as Long
                if (flags and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE.toLong() != 0L) return
            }
            throw IOException("请选择可写的输出目录")
        }

        // 重名时在扩展名前插入 " (n)"
        @JvmStatic
        fun uniqueName(name: String, existingNames: LinkedHashSet<String>): String {
            // A name not yet taken is returned as is. Otherwise " (n)" goes before the last dot,
            // for example "report.pdf" becomes "report (1).pdf". A leading dot, as in ".notes", or
            // no dot at all puts the suffix at the end, giving ".notes (1)". Trying n from 1 to
            // 10,000 covers every name in a listing, since listChildNames caps it at 10,000 names.
            if (!existingNames.contains(name)) return name
            val suffixStart = name.lastIndexOf('.').let { if (it > 0) it else name.length }
            return (1..10000)
                .asSequence()
                .map { name.substring(0, suffixStart) + " ($it)" + name.substring(suffixStart) }
                .firstOrNull { !existingNames.contains(it) }
                ?: throw IOException("同名文件过多，请选择其他输出目录")
        }
    }

    /**
     * runConversion uses this input only while sourceToken still matches the token sent with the
     * call.
     */
    @JvmField
    var source: ConversionInput? = null
    @JvmField
    var sourceToken = ""
    var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the last event sent, so a listener that attaches later gets it at once in onListen.
     */
    var pendingEvent: Any? = null
    /**
     * Holds the picker call's result until it is answered. release() answers it with null.
     */
    var pendingResult: MethodChannel.Result? = null
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Asks the running task to stop. The convert and picker paths reset it at their start.
     */
    val cancelRequested = AtomicBoolean()
    /**
     * Set by compareAndSet in convert and openPicker, so a second request fails with "busy" while
     * one is running.
     */
    val busy = AtomicBoolean()
    val methodChannel = MethodChannel(messenger, "acme/file_conversion").apply {
        setMethodCallHandler(this@FileConversionPlugin)
    }
    val eventChannel = EventChannel(
        messenger,
        "acme/file_conversion/events",
    ).apply { setStreamHandler(this@FileConversionPlugin) }

    @Volatile
    var currentTaskId = ""

    /**
     * Set only by release(), and nothing here clears it. After that, checkCancelled always throws
     * and events are dropped.
     */
    @Volatile
    var cancelled = false

    init {
        // Queues cleanup on the shared worker as soon as the plugin is built, ahead of any
        // conversion this instance queues.
        worker.execute(CleanupTask(this, 2))
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        // Replays the latest event, so a late listener sees the current state.
        pendingEvent?.let(events::success)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // During cache maintenance only these methods get past the gate, and every other call is
        // refused with "maintenance_busy".
        if (CacheFlags.cleaning.get() &&
            call.method !in listOf("release", "cancel", "cancelCompression", "secure")
        ) {
            result.error("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null)
            return
        }
        when (call.method) {
            "pickFile" -> openPicker(directory = false, result = result)
            "pickDirectory" -> openPicker(directory = true, result = result)
            "convert" -> {
                if (!busy.compareAndSet(false, true)) {
                    result.error("busy", "已有文件操作正在进行", null)
                    return
                }
                // A missing token becomes an empty string. It is matched later against
                // sourceToken, not checked here.
                val sourceToken = call.argument<String>("token") ?: ""
                val destinationUri = Uri.parse(call.argument<String>("destination") ?: "")
                val options = ConversionOptions(
                    target = call.argument<String>("target") ?: "",
                    quality = call.argument<Int>("quality") ?: 90,
                    firstPage = call.argument<Int>("firstPage") ?: 1,
                    lastPage = call.argument<Int>("lastPage") ?: 1,
                    keepLayout = call.argument<Boolean>("keepLayout") != false,
                )
                currentTaskId = call.argument<String>("taskId") ?: ""
                cancelRequested.set(false)
                // The call's result is not answered here. It is passed on to the queued task.
                worker.execute(MergeTask(
                    this,
                    destinationUri,
                    currentTaskId,
                    options,
                    sourceToken,
                    result,
                ))
            }
            "cancel" -> {
                // A cancel for a different or stale task id is ignored but still answered with
                // success.
                val isSameTask = call.argument<String>("taskId") == currentTaskId
                if (isSameTask) cancelRequested.set(true)
                result.success(null)
            }
            "release" -> {
                // Unlike release(), this leaves `cancelled` false, so the plugin can take calls
                // again afterwards.
                cancelRequested.set(true)
                worker.execute(CleanupTask(this, 0))
                result.success(null)
            }
            "openFile" -> {
                val uriString = call.argument<String>("uri") ?: ""
                val mimeType = call.argument<String>("mimeType") ?: ""
                try {
                    // Any failure to launch a viewer, such as no matching app, is reported as
                    // false instead of as an error.
                    activity.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(uriString), mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    result.success(true)
                } catch (_: Exception) {
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Detaches for good: marks the plugin cancelled, answers any pending picker call with null and
     * removes both channel handlers before queueing cleanup.
     */
    fun release() {
        cancelled = true
        cancelRequested.set(true)
        pendingResult?.success(null)
        pendingResult = null
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        worker.execute(CleanupTask(this, 1))
    }

    fun cacheDirectory() = File(activity.cacheDir, "file-conversion")

    fun checkCancelled() {
        // Both flags lead here, so a per-task cancel and a full release stop work the same way.
        if (cancelled || cancelRequested.get()) throw IOException("转换已取消")
    }

    // Same as RenderTask kind 0: dropped once cancelled, otherwise kept as the latest event.
    fun emitEvent(event: Any) {
        if (cancelled) return
        pendingEvent = event
        // A failure while sending is swallowed, and the event is still kept as pendingEvent.
        runCatching { eventSink?.success(event) }
    }

    fun queryMetadata(uri: Uri): Map<String, Any> {
        // Throws when the query returns null or no row. Missing columns instead fall back to
        // defaults: size -1, flags 0, name the fallback name.
        activity.contentResolver.query(uri, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                // The MIME type column, when it is present and not null, takes priority over the
                // resolver's type.
                var mimeType = activity.contentResolver.getType(uri)
                    ?: "application/octet-stream"
                val mimeTypeIndex = it.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                if (mimeTypeIndex >= 0 && !it.isNull(mimeTypeIndex)) {
                    mimeType = it.getString(mimeTypeIndex)
                }
                return mapOf(
                    "uri" to uri.toString(),
                    "name" to (
                        it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            .takeIf { index -> index >= 0 && !it.isNull(index) }
                            ?.let(it::getString)
                            ?: "未命名文件"
                        ),
                    "size" to (
                        it.getColumnIndex(OpenableColumns.SIZE)
                            .takeIf { index -> index >= 0 && !it.isNull(index) }
                            ?.let(it::getLong)
                            ?: -1L
                        ),
                    "flags" to (
                        it.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
                            .takeIf { index -> index >= 0 && !it.isNull(index) }
                            ?.let(it::getLong)
                            ?: 0L
                        ),
                    "mimeType" to mimeType,
                    "directory" to (mimeType == DocumentsContract.Document.MIME_TYPE_DIR),
                )
            }
        }
        throw IOException("文件或目录已失效，请重新选择")
    }

    /**
     * Returns the display names of the directory's direct children, in query order. With
     * cancellable set, each row first checks for cancellation.
     */
    fun listChildNames(cancellable: Boolean, directory: Uri): LinkedHashSet<String> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            directory,
            DocumentsContract.getDocumentId(directory),
        )
        return linkedSetOf<String>().also { names ->
            activity.contentResolver.query(
                children,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )?.use {
                // The count is checked before each add, so at most 10,000 names are collected, and
                // a 10,001st row throws.
                while (it.moveToNext()) {
                    if (cancellable) checkCancelled()
                    // This only counts `cancellable` listings against cancellation. deleteOutputs lists
                    // with cancellable = false, so cleanup after a cancel is not stopped by
                    // checkCancelled.
                    if (names.size >= 10_000) throw IOException("目录中文件过多，请选择其他输出目录")
                    names.add(it.getString(0))
                }
            } ?: throw IOException("无法读取输出目录")
        }
    }

    // 逆序删除已创建的输出，非空目录保留；返回是否有未能删除的项
    fun deleteOutputs(outputs: ArrayList<Uri>): Boolean {
        var hasFailure = false
        // Newest first, so files inside a created folder are deleted before the folder itself.
        outputs.asReversed().forEach { uri ->
            val isDirectory = runCatching { queryMetadata(uri)["directory"] == true }
                .getOrDefault(false)
            // A directory that cannot be listed, or that still has children, is kept and counted
            // as a failure.
            if (isDirectory && runCatching { listChildNames(cancellable = false, uri) }
                    .getOrNull()
                    ?.isNotEmpty() != false
            ) {
                hasFailure = true
                return@forEach
            }
            // Both an exception and a false return from deleteDocument count as a failure.
            if (!runCatching {
                    DocumentsContract.deleteDocument(activity.contentResolver, uri)
                }.getOrDefault(false)) {
                hasFailure = true
            }
        }
        return hasFailure
    }

    @Suppress("DEPRECATION")
    fun openPicker(directory: Boolean, result: MethodChannel.Result) {
        // The busy flag is taken before the picker opens, which blocks a conversion from starting
        // while a picker is showing.
        if (!busy.compareAndSet(false, true)) {
            result.error("busy", "请等待当前操作结束", null)
            return
        }
        cancelRequested.set(false)
        val intent = Intent(
            if (directory) Intent.ACTION_OPEN_DOCUMENT_TREE
            else Intent.ACTION_OPEN_DOCUMENT,
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (directory) {
            intent.addFlags(
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
        } else {
            intent.addCategory(Intent.CATEGORY_OPENABLE)
                .type = "*/*"
            // Directory requests ask for write and persistable grants as well. File requests ask
            // only to read one openable document of any type.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        try {
            pendingResult = result
            // The two request codes tell a directory pick from a file pick when the result comes
            // back.
            activity.startActivityForResult(
                intent,
                if (directory) 4302 else 4301,
            )
        } catch (_: Exception) {
            // If the picker cannot start, the busy flag and the pending result are undone so the
            // next request is not blocked.
            pendingResult = null
            busy.set(false)
            result.error("picker_unavailable", "无法打开系统文件选择器", null)
        }
    }

}
