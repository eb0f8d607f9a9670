/*
 * Runs a batch image-compression flow for Flutter over a method channel and an event channel,
 * using Android's document and media storage APIs. addImages copies each picked image into a
 * private cache folder, hashes it with SHA-256 and registers it in `images` under a random id.
 * compress (or estimate) then runs on a single-thread executor and writes each result to a work
 * file; when saving, it copies that file into the chosen document tree and checks it by reading it
 * back and hashing it. Saved outputs are kept in `outputsBySourceId` so that runDeletion can
 * re-hash the output and the original before deleting the original. `busy` lets only one operation
 * run at a time, and `cancelled` and `disposed` are polled through check() inside every long loop.
 */
package app.task

import android.app.RecoverableSecurityException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.archive2.MapResultCallback
import app.archive2.PendingTask
import app.archive2.WebViewCallbackTask
import app.bridge.CallbackRouter
import app.maintenance.CacheFlags
import app.plugin.PluginException
import com.telvator.lmatgf.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class ImageCompressionPlugin(
    val activity: MainActivity,
    messenger: CallbackRouter
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    companion object {
        /**
         * Request codes for startActivityForResult, which tell apart a returning image picker and
         * a returning folder picker.
         */
        private const val PICK_IMAGES = 4601
        private const val PICK_DIRECTORY = 4602
        /**
         * Caps both the number of images held in `images` and the number of ids that one compress
         * call may select.
         */
        private const val MAX_IMAGES = 20
        /**
         * Per-file copy limit in addImages, and also the read limit used when re-hashing an
         * original before it is deleted.
         */
        private const val MAX_SOURCE_BYTES = 50L * 1024 * 1024
        /**
         * Limit on the combined size of all cached copies: addImages counts the copies it already
         * holds plus the bytes read so far.
         */
        private const val MAX_TOTAL_SOURCE_BYTES = 200L * 1024 * 1024
        /**
         * Limit on the total output of one compress run, and the read limit for every hash taken
         * of an output.
         */
        private const val MAX_EXPORT_BYTES = 300L * 1024 * 1024
        private const val MAX_DOCUMENT_COUNT = 10_000
        /**
         * A single thread shared through the companion, so compress, deletion, removal and the
         * directory reset tasks run one after another in the order they were queued and never
         * overlap on the cache folder.
         */
        val executor = Executors.newSingleThreadExecutor()

        /**
         * "jpg" maps to "image/jpeg"; any other format is used as the subtype, so "png" gives
         * "image/png".
         */
        fun mimeTypeFor(format: String): String = if (format == "jpg") "image/jpeg" else "image/$format"

        /**
         * Expects a map built by queryDocument, whose flags value is always a Long. It passes only
         * for a directory whose FLAG_DIR_SUPPORTS_CREATE bit is set, and throws otherwise.
         */
        fun requireWritableDirectory(document: Map<String, Any>) {
            // FLAG_DIR_SUPPORTS_CREATE：目录允许新建文件。
            if (document["mimeType"] == DocumentsContract.Document.MIME_TYPE_DIR && ((document["flags"] as Long) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE.toLong()) != 0L) return
            throw PluginException("请选择可写的输出文件夹")
        }

        /**
         * Inserts " (n)" before the last dot and tries n from 1 upward. For example, if "a_压缩.jpg"
         * and "a_压缩 (1).jpg" are both used, it returns "a_压缩 (2).jpg". It does not add the result
         * to `used`; the caller does that.
         */
        fun uniqueFileName(original: String, used: Set<String>): String {
            if (original !in used) return original
            val dot = original.lastIndexOf('.')
            val stem = original.substring(0, dot)
            val extension = original.substring(dot)
            for (index in 1..10_000) {
                val candidate = "$stem ($index)$extension"
                if (candidate !in used) return candidate
            }
            throw PluginException("同名文件过多")
        }
    }
    val methodChannel = MethodChannel(messenger, "examplevendor/image_compression")
    val eventChannel = EventChannel(messenger, "examplevendor/image_compression/events")
    /**
     * Progress events and channel replies are posted to the main looper, because Flutter expects
     * results and event-sink calls on the platform thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set with compareAndSet by picking, compress, remove and deleteOriginals. The operation that
     * took it clears it when it finishes.
     */
    val busy = AtomicBoolean(false)
    /**
     * Reset at the start of each picking, compress and deleteOriginals. It is set by a matching
     * "cancel", by "release" and by dispose.
     */
    val cancelled = AtomicBoolean(false)
    /**
     * Maps a random id to a cached source copy, in insertion order. addImages and forgetOutput
     * change it.
     */
    val images = LinkedHashMap<String, Source>()
    /**
     * Filled only by a non-estimate compress, after the saved file has been verified. A later save
     * for the same source replaces the entry.
     */
    val outputsBySourceId = LinkedHashMap<String, DeletableItem>()
    var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the picker's reply until the activity result comes back. dispose answers it with null.
     */
    var pendingPick: MethodChannel.Result? = null
    @JvmField var pendingEvent: Any? = null
    var deletion: DeleteRequest? = null
    /**
     * Read by "cancel", which sets `cancelled` only when the ids match.
     */
    @Volatile var activeTaskId: String = ""
    @Volatile var disposed = false

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // Queued on the shared executor, so it runs before any work submitted later.
        executor.execute(DirResetTask(this, 0))
    }

    /**
     * Replays the last stored event, so a listener that attaches late still gets it.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) { eventSink = events; pendingEvent?.let { events.success(it) } }
    override fun onCancel(arguments: Any?) { eventSink = null }

    // 任务已取消或插件已释放时抛出。
    fun check() {
        // Inside the per-image try blocks this becomes an ordinary failure caught as an Exception;
        // outside them it ends the whole run.
        if (disposed || cancelled.get()) throw PluginException("操作已取消")
    }

    fun cacheDir(): File = File(activity.cacheDir, "image-compression")

    /**
     * Cancellation is checked first, so any error raised while cancelled is reported as a
     * cancellation. IOException messages are passed through as they are.
     */
    fun errorMessage(error: Exception): String = when {
        cancelled.get() -> "操作已取消"
        error is SecurityException -> "文件授权不足或已失效，请重新选择"
        error is IOException -> error.message ?: "图片处理失败，请检查文件与可用空间"
        else -> "图片处理失败，请检查格式及可用空间"
    }

    /**
     * Reads in 64 KiB chunks and returns the digest at end of stream. It throws once more than
     * `limit` bytes have been read. When `cancellable` is false the cancel flag is ignored,
     * although `disposed` still stops the loop.
     */
    fun sha256(stream: InputStream, limit: Long, cancellable: Boolean): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        var total = 0L
        while (!disposed) {
            if (cancellable) check()
            val read = stream.read(buffer)
            if (read < 0) return digest.digest()
            total += read
            if (total > limit) throw PluginException("文件大小已变化或超过限制")
            digest.update(buffer, 0, read)
        }
        // Reached only when `disposed` turns true partway through the stream.
        throw PluginException("操作已结束")
    }

    fun queryDocument(uri: Uri): Map<String, Any> {
        val cursor = activity.contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            cursor.use {
                if (it.moveToFirst()) {
                    var name = "图片"
                    val nameIndex = it.getColumnIndex("_display_name")
                    if (nameIndex >= 0 && !it.isNull(nameIndex)) name = it.getString(nameIndex)
                    val sizeIndex = it.getColumnIndex("_size")
                    val size = if (sizeIndex >= 0 && !it.isNull(sizeIndex)) it.getLong(sizeIndex) else -1L
                    val flagsIndex = it.getColumnIndex("flags")
                    val flags = if (flagsIndex >= 0 && !it.isNull(flagsIndex)) it.getLong(flagsIndex) else 0L
                    var type = activity.contentResolver.getType(uri) ?: "image/*"
                    val typeIndex = it.getColumnIndex("mime_type")
                    if (typeIndex >= 0 && !it.isNull(typeIndex)) type = it.getString(typeIndex)
                    return mapOf("uri" to uri.toString(), "name" to name, "size" to size, "flags" to flags, "mimeType" to type)
                }
            }
        }
        throw PluginException("文件或目录已失效，请重新选择")
    }

    fun listChildNames(treeUri: Uri): LinkedHashSet<String> {
        // Lists the children of the tree's root document, using the document id taken from the
        // tree URI itself.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri))
        val names = LinkedHashSet<String>()
        val cursor = activity.contentResolver.query(children, arrayOf("_display_name"), null, null, null) ?: throw PluginException("无法读取输出文件夹")
        cursor.use {
            while (it.moveToNext()) {
                check()
                // Stops once 10,000 names are held, so a huge folder fails instead of being read
                // to the end.
                if (names.size >= MAX_DOCUMENT_COUNT) throw PluginException("文件夹内容过多，请选择其他位置")
                names.add(it.getString(0))
            }
        }
        return names
    }

    /**
     * Each URI gets its own try, so one bad image lands in `rejected` while the rest of the batch
     * carries on. Its partial cache file is deleted.
     */
    fun addImages(uris: LinkedHashSet<Uri>): Map<String, Any?> {
        val added = ArrayList<Source>()
        val rejected = ArrayList<String>()
        var totalSize = 0L
        // Starts from the size of the copies already cached, so the 200 MB cap covers earlier
        // batches too.
        for (source in images.values) totalSize += source.image.file.length()
        for (uri in uris) {
            check()
            var name = "所选图片"
            var file: File? = null
            try {
                // A duplicate is detected only by an equal URI.
                if (images.values.any { it.uri == uri }) throw PluginException("已添加此图片")
                // Checked per URI, so once 20 images are held, each remaining URI is rejected on
                // its own.
                if (images.size >= MAX_IMAGES) throw PluginException("最多添加 20 张图片")
                // The name is fetched before copying, so later rejection messages can show the
                // display name.
                name = queryDocument(uri)["name"] as String
                cacheDir().mkdirs()
                file = File(cacheDir(), "input-${UUID.randomUUID()}")
                val digest = MessageDigest.getInstance("SHA-256")
                val input = activity.contentResolver.openInputStream(uri) ?: throw PluginException("无法读取图片")
                input.buffered().use { stream ->
                    FileOutputStream(file).buffered().use { out ->
                        val buffer = ByteArray(65536)
                        var size = 0L
                        while (true) {
                            check()
                            val read = stream.read(buffer)
                            if (read < 0) break
                            size += read
                            // Checked on every chunk. With 160 MB already cached, a 45 MB image
                            // fails after about 40 MB, when size plus totalSize passes 200 MB.
                            if (size > MAX_SOURCE_BYTES || size + totalSize > MAX_TOTAL_SOURCE_BYTES) throw PluginException("单张不超过 50 MB，所选图片总计不超过 200 MB")
                            out.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                        }
                    }
                }
                // The inspected image supplies the format, width and height returned below.
                val image = CallbackRouter(this::check).inspect(file)
                val id = UUID.randomUUID().toString()
                val source = Source(id, uri, name, image, digest.digest())
                images[id] = source
                added.add(source)
                // Adds this copy to the running total for the URIs still to come.
                totalSize += file.length()
                // 成功时保留副本，作为后续压缩的输入。
                continue
            } catch (error: OutOfMemoryError) {
                rejected.add("$name：图片过大或内存不足")
            } catch (error: Exception) {
                rejected.add(name + "：" + errorMessage(error))
            } catch (error: Throwable) {
                file?.delete()
                throw error
            }
            file?.delete()
        }
        return mapOf(
            "added" to added.map { source ->
                mapOf("id" to source.sourceId, "name" to source.name, "size" to source.image.file.length(), "format" to source.image.format, "width" to source.image.width, "height" to source.image.height, "path" to source.image.file.path)
            },
            "rejected" to rejected
        )
    }

    /**
     * Runs on the executor. The reply is built into `reply` and posted once, after the finally
     * block, so `busy` is already cleared when Dart receives the result.
     */
    fun compress(
        selectedIds: List<String>,
        estimate: Boolean,
        directoryUri: Uri?,
        taskId: String,
        options: ImageCompressionOptions,
        result: MethodChannel.Result
    ) {
        // Each run gets its own work folder, which is removed in the finally block.
        val work = File(cacheDir(), "work-${UUID.randomUUID()}")
        val files = ArrayList<Map<String, Any?>>()
        val failures = ArrayList<Map<String, Any?>>()
        val reply = Ref.ObjectRef<(() -> Any?)?>()
        try {
            check()
            // Rejects an empty selection, more than 20 ids, or duplicate ids.
            if (selectedIds.isEmpty() || selectedIds.size > MAX_IMAGES || selectedIds.toSet().size != selectedIds.size) throw PluginException("请先选择有效图片")
            // One unknown id aborts the whole run rather than failing just that image.
            val sources = selectedIds.map { id -> images[id] ?: throw PluginException("所选图片已失效，请重新选择") }
            // When saving, the names already in the folder seed the set, so new names avoid them;
            // an estimate needs no names.
            val usedNames: MutableSet<String> = if (estimate) {
                LinkedHashSet()
            } else {
                requireWritableDirectory(queryDocument(directoryUri!!))
                listChildNames(directoryUri).toMutableSet()
            }
            work.mkdirs()
            var totalOutputSize = 0L
            sources.forEachIndexed { index, source ->
                check()
                val output = File(work, "$index.img")
                var createdUri: Uri? = null
                var stopped = false
                try {
                    mainHandler.post(ProgressReporter(this, taskId, "compressing", index, sources.size, source.name))
                    val compressed = CallbackRouter(this::check).compress(source.image, options, output)
                    // A failed image does not add to totalOutputSize. With 280 MB already saved, a
                    // 30 MB result fails, but a later 15 MB result still passes.
                    if (totalOutputSize + output.length() > MAX_EXPORT_BYTES) throw PluginException("累计输出超过 300 MB，请减少图片或缩小尺寸")
                    val originalSize = source.image.file.length()
                    val record = mutableMapOf<String, Any?>("sourceId" to source.sourceId, "sourceName" to source.name, "originalSize" to originalSize, "size" to output.length(), "width" to compressed.width, "height" to compressed.height, "format" to compressed.format, "smaller" to (output.length() < originalSize))
                    if (!estimate) {
                        mainHandler.post(ProgressReporter(this, taskId, "saving", index, sources.size, source.name))
                        // Drops the last extension and turns backslash, slash, colon and control
                        // characters into underscores. For example, "trip/day:1.png" becomes
                        // "trip_day_1", then "trip_day_1_压缩.jpg" for the jpg format.
                        val sourceBaseName = source.name.substringBeforeLast(".").replace(Regex("[\\\\/:\\x00-\\x1F]"), "_")
                        val safeBaseName = sourceBaseName.trim().take(80).ifBlank { "图片" }
                        val displayName = uniqueFileName("${safeBaseName}_压缩.${compressed.format}", usedNames)
                        val target = DocumentsContract.createDocument(activity.contentResolver, directoryUri!!, mimeTypeFor(compressed.format), displayName) ?: throw PluginException("无法创建输出图片")
                        // Recorded right after creation so that either catch can delete a partly
                        // written document.
                        createdUri = target
                        val stream = activity.contentResolver.openOutputStream(target, "w") ?: throw PluginException("无法写入输出位置")
                        stream.buffered().use { out ->
                            output.inputStream().buffered().use { input ->
                                val buffer = ByteArray(65536)
                                while (true) {
                                    check()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    out.write(buffer, 0, read)
                                }
                            }
                        }
                        // The local file's hash is compared with a hash of the document read back
                        // through the provider. A mismatch fails this image, and the catch then
                        // deletes the document.
                        val written = output.inputStream().use { sha256(it, MAX_EXPORT_BYTES, true) }
                        val readBack = activity.contentResolver.openInputStream(target) ?: throw PluginException("保存后无法读取图片")
                        val verified = readBack.use { sha256(it, MAX_EXPORT_BYTES, true) }
                        if (!Arrays.equals(verified, written)) throw PluginException("保存结果内容不完整")
                        val document = queryDocument(target)
                        // The provider may store a different name from displayName, so the name it
                        // actually reports is the one reserved and returned.
                        usedNames.add(document["name"] as String)
                        record["uri"] = target.toString(); record["name"] = document["name"] as String
                        // The output hash is kept so that deletion can later confirm the saved
                        // file is unchanged.
                        outputsBySourceId[source.sourceId] = DeletableItem(source, target, written)
                    }
                    totalOutputSize += output.length()
                    files.add(record)
                } catch (error: OutOfMemoryError) {
                    createdUri?.let { uri -> runCatching { DocumentsContract.deleteDocument(activity.contentResolver, uri) } }
                    failures.add(mapOf("sourceId" to source.sourceId, "name" to source.name, "message" to "内存不足，请选择更小尺寸后重试"))
                } catch (error: Exception) {
                    // True when deleteDocument returns false or throws.
                    val cleanupIncomplete = createdUri?.let { uri ->
                        runCatching { !DocumentsContract.deleteDocument(activity.contentResolver, uri) }.getOrElse { true }
                    } ?: false
                    failures.add(mapOf("sourceId" to source.sourceId, "name" to source.name, "message" to errorMessage(error) + if (cleanupIncomplete) "；未完成文件无法清理，请检查输出目录" else ""))
                    // 已取消时不再报告进度，下一轮的 check() 会结束任务。
                    stopped = cancelled.get() || disposed
                } finally {
                    // Runs on every path, so the work folder holds at most one result at a time.
                    output.delete()
                }
                if (!stopped) mainHandler.post(ProgressReporter(this, taskId, "compressing", index + 1, sources.size, source.name))
            }
            reply.element = MapResultCallback(result, mapOf("id" to taskId, "files" to files, "failures" to failures, "cancelled" to cancelled.get()), 5)
        } catch (error: Exception) {
            // 取消时把尚未出现在结果里的图片补记为未处理。
            if (cancelled.get()) {
                // Ids already in either list count as handled; only the rest are marked as not
                // processed.
                val handled = (files.map { it["sourceId"] } + failures.map { it["sourceId"] as String }).toSet()
                for (id in selectedIds.filter { it !in handled }) {
                    val name = images[id]?.name ?: "图片"
                    failures.add(mapOf("sourceId" to id, "name" to name, "message" to "任务已取消，此图片未处理"))
                }
            }
            // If nothing succeeded, the whole call fails. Otherwise the partial results are
            // returned with the error as a warning.
            reply.element = if (files.isEmpty()) ImportFailureReporter(result, this, error, 1)
            else MapResultCallback(result, mapOf("id" to taskId, "files" to files, "failures" to failures, "cancelled" to cancelled.get(), "warning" to errorMessage(error)), 6)
        } finally {
            runCatching { work.deleteRecursively() }
            busy.set(false)
        }
        mainHandler.post(CallbackRunnable(this, reply, 1))
    }

    /**
     * Resumable: `request.index` holds the position between calls. Each item is deleted only after
     * both the output hash and the original hash match the stored values.
     */
    fun runDeletion(request: DeleteRequest) {
        if (disposed) return
        while (request.index < request.values.size) {
            val item = request.values[request.index]
            var confirmed = false
            try {
                val output = activity.contentResolver.openInputStream(item.output) ?: throw PluginException("压缩结果不可读取，原图保留")
                // Passes false, so the cancel flag cannot interrupt these checks.
                val outputHash = output.use { sha256(it, MAX_EXPORT_BYTES, false) }
                if (!Arrays.equals(outputHash, item.outputHash)) throw PluginException("压缩结果已变化，原图保留")
                val original = activity.contentResolver.openInputStream(item.source.uri) ?: throw PluginException("原图不可读取，未删除")
                val originalHash = original.use { sha256(it, MAX_SOURCE_BYTES, false) }
                if (!Arrays.equals(originalHash, item.source.hash)) throw PluginException("原图已发生变化，未删除")
                // Marks that both hashes matched, so only a permission error raised after this
                // point can lead to a prompt.
                confirmed = true
                val sourceUri = item.source.uri
                // Document URIs are deleted through DocumentsContract; other URIs count as deleted
                // only when at least one row is removed.
                val deleted = if (DocumentsContract.isDocumentUri(activity, sourceUri)) DocumentsContract.deleteDocument(activity.contentResolver, sourceUri) else activity.contentResolver.delete(sourceUri, null, null) > 0
                if (!deleted) throw PluginException("文件提供方未允许删除，原图保留")
                forgetOutput(request, item)
            } catch (error: Exception) {
                // 内容已核对但无权删除时，向用户请求一次删除授权。
                if (confirmed && !request.authorizedOnce && error is SecurityException) {
                    val intentSender = runCatching {
                        when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                                // On R and later, createDeleteRequest needs a MediaStore URI, so a
                                // document URI is converted with getMediaUri. `systemDeletes`
                                // separates this prompt from the Q case, where the user only
                                // grants access.
                                val itemUri = if (item.source.uri.authority == MediaStore.AUTHORITY) item.source.uri else MediaStore.getMediaUri(activity, item.source.uri)
                                if (itemUri != null) {
                                    request.systemDeletes = true
                                    MediaStore.createDeleteRequest(activity.contentResolver, listOf(itemUri)).intentSender
                                } else null
                            }
                            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && error is RecoverableSecurityException -> {
                                request.systemDeletes = false
                                error.userAction.actionIntent.intentSender
                            }
                            else -> null
                        }
                    }.getOrNull()
                    if (intentSender != null) {
                        mainHandler.post(WebViewCallbackTask(this, intentSender, request, item, 1))
                        // Returning leaves request.index on this item, so the run can resume from
                        // the same item once the prompt finishes. authorizedOnce then stops a second
                        // prompt for it.
                        return
                    }
                }
                request.retained.add(item.source.name + "：" + if (error is SecurityException) "没有删除权限，原图保留" else errorMessage(error))
            }
            // Moves to the next item and resets `authorizedOnce`, so each item may prompt once.
            request.index++
            request.authorizedOnce = false
        }
        // `deletion` and `busy` are cleared before the summary is posted.
        val value = mapOf("deleted" to request.deleted, "retained" to request.retained)
        deletion = null
        busy.set(false)
        mainHandler.post(PendingTask(this, request, value, 12))
    }

    /**
     * Records the deletion, then drops the saved-output entry, the source entry and its cached
     * copy, the last on a best-effort basis.
     */
    fun forgetOutput(request: DeleteRequest, item: DeletableItem) {
        request.deleted.add(item.source.sourceId)
        val id = item.source.sourceId
        outputsBySourceId.remove(id)
        runCatching { images.remove(id)?.image?.file?.delete() }
    }

    fun pickDocument(directory: Boolean, result: MethodChannel.Result) {
        // On success `busy` stays set after launch. This method clears it only when launching
        // fails.
        if (!busy.compareAndSet(false, true)) {
            result.error("busy", "已有文件操作正在进行", null)
            return
        }
        cancelled.set(false)
        val intent = Intent(if (directory) Intent.ACTION_OPEN_DOCUMENT_TREE else Intent.ACTION_OPEN_DOCUMENT)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (directory) {
            // Only the folder request asks for a persistable grant.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        } else {
            // For images: openable documents of any image type, with multiple selection allowed.
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.setType("image/*")
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        try {
            pendingPick = result
            activity.startActivityForResult(intent, if (directory) PICK_DIRECTORY else PICK_IMAGES)
        } catch (error: Exception) {
            pendingPick = null
            busy.set(false)
            result.error("picker_unavailable", "无法打开系统文件选择器", null)
        }
    }

    /**
     * Sets `disposed` and `cancelled` first so running loops stop at their next check. The reset
     * task is queued behind any work still running.
     */
    fun dispose() {
        disposed = true
        cancelled.set(true)
        pendingPick?.success(null)
        pendingPick = null
        eventSink = null
        deletion = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        executor.execute(DirResetTask(this, 1))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // While cleaning is in progress, only the listed methods get through; everything else
        // fails with maintenance_busy.
        if (CacheFlags.cleaning.get() && call.method !in listOf("cancel", "cancelCompression", "release", "secure")) { result.error("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null); return }
        when (call.method) {
            "pickDirectory" -> pickDocument(true, result)
            "pickImages" -> pickDocument(false, result)
            "estimate", "compress" -> {
                val estimate = call.method == "estimate"
                if (!busy.compareAndSet(false, true)) { result.error("busy", "请等待当前操作结束", null); return }
                // Defaults: format "original", quality 80, edge 0. The task id is stored before
                // `cancelled` is reset and the job is queued, so a "cancel" with this id sent
                // after this point matches.
                val ids = call.argument<List<String>>("ids") ?: emptyList(); val options = ImageCompressionOptions(call.argument<String>("format") ?: "original", call.argument<Int>("quality") ?: 80, call.argument<Int>("edge") ?: 0); val target = Uri.parse(call.argument<String>("directory") ?: ""); val taskId = call.argument<String>("taskId") ?: ""; activeTaskId = taskId; cancelled.set(false)
                executor.execute { compress(ids, estimate, target, taskId, options, result) }
            }
            "cancel" -> { if (call.argument<String>("taskId") == activeTaskId) cancelled.set(true); result.success(null) }
            "remove" -> { if (!busy.compareAndSet(false, true)) { result.error("busy", "请等待当前操作结束", null); return }; executor.execute(PendingTask(this, call.argument<String>("id"), result, 14)) }
            "open" -> executor.execute(PendingTask(this, Uri.parse(call.argument<String>("uri") ?: ""), result, 15))
            "deleteOriginals" -> {
                if (!busy.compareAndSet(false, true)) { result.error("busy", "请等待当前操作结束", null); return }
                cancelled.set(false)
                // Duplicates are removed, and ids without a verified saved output are silently
                // dropped by mapNotNull.
                val requested = (call.argument<List<String>>("ids") ?: emptyList()).distinct()
                val request = DeleteRequest(requested.mapNotNull { outputsBySourceId[it] }, result)
                deletion = request
                executor.execute(PendingTask(this, request, null, 13))
            }
            "release" -> { cancelled.set(true); executor.execute(DirResetTask(this, 2)); result.success(null) }
            else -> result.notImplemented()
        }
    }
}
