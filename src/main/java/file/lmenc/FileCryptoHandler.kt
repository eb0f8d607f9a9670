/*
 * Runs batch file encryption and decryption for a Flutter client over a method channel and an
 * event channel, with files picked through the Storage Access Framework. onMethodCall sends each
 * request to a handler. Picking, processing and queued tasks first claim the busy flag, and the
 * heavy work runs on one shared single-thread executor. runProcess streams each source through
 * LmencFileCodec into a private temp file and checks it against the hash and size recorded for
 * that source. It then copies the temp file into a new document in the chosen folder and re-hashes
 * the saved copy. The busy, cancel and disposed flags are shared between the main thread and the
 * worker.
 */
package file.lmenc

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.view.WindowManager
import android.webkit.MimeTypeMap
import app.archive2.MapResultCallback
import app.archive2.PendingTask
import app.cleanup.CacheClearer
import app.convert.CheckReference
import app.maintenance.CacheFlags
import com.telvator.lmatgf.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class FileCryptoHandler(
    val activity: MainActivity, messenger: app.bridge.CallbackRouter,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    companion object {
        /**
         * Lives in the companion object, so every handler instance shares one worker thread.
         * Queued tasks from init, process, open, clear, release and dispose therefore run one at a
         * time in submission order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Runs on the executor thread. A failure inside one file's work is recorded in errors and
         * the loop moves on to the next id. The combined result is posted back to the main thread.
         */
        fun runProcess(mode: String, ids: List<String>, password: CharArray, handler: FileCryptoHandler, directory: Uri, taskId: String, hidden: Boolean, callback: MethodChannel.Result) {
            val files = ArrayList<Map<String, Any?>>()
            val errors = ArrayList<Map<String, Any?>>()
            var result: Any?
            try {
                // Example: ids ["a","b","a"] give a set of size 2 against a list of size 3, so the
                // request is rejected. Twenty ids pass and twenty-one fail.
                if (mode !in listOf("encrypt", "decrypt") || ids.size == 0 || ids.size >= 21 || ids.toSet().size != ids.size) throw CryptoException("请选择有效文件和处理模式")
                // The minimum of 8 counts code points, so a surrogate pair counts once, while the
                // 256 maximum counts chars. Decryption only requires a non-empty password.
                if (password.size == 0 || password.size > 256 || (mode == "encrypt" && Character.codePointCount(password, 0, password.size) < 8)) throw CryptoException("加密密码至少 8 位，最多 256 个字符")
                requireWritableDirectory(handler.queryFileInfo(directory))
                // A snapshot of the folder's existing names. It grows with each saved output so
                // later files in the same batch also avoid name clashes.
                val names = handler.listChildNames(directory).toMutableSet()
                ids.forEachIndexed { i, id ->
                    handler.throwIfCancelled()
                    val info = handler.sources[id]
                    if (info == null || info.mode != mode) throw CryptoException("所选文件已失效，请重新选择")
                    val position = i + 1
                    // Each file gets its own randomly named scratch file under the cache work
                    // directory. The finally block deletes it.
                    val temp = File(handler.workDirectory, "task-${UUID.randomUUID()}")
                    var createdUri: Uri? = null
                    try {
                        handler.workDirectory.mkdirs()
                        handler.postProgress(0, 0, i, ids.size, taskId, "deriving")
                        // A var captured by the lambda given to ProgressReporter. Reassigning it
                        // to "verifying" changes the stage that later codec progress reports
                        // carry.
                        var stage = if (mode == "encrypt") "encrypting" else "decrypting"
                        val codec = LmencFileCodec(CheckReference(handler), ProgressReporter(handler, taskId, { stage }, i, ids))
                        val outName: String
                        if (mode == "encrypt") {
                            // encryptFile returns the hash of the plaintext it read. Comparing it
                            // with the hash recorded at pick time detects a source that changed
                            // after it was selected.
                            val sourceHash = handler.resolver.openInputStream(info.uri)?.buffered()?.use { input ->
                                temp.outputStream().buffered().use { output -> codec.encryptFile(input, output, password, info.name, info.size) }
                            } ?: throw CryptoException("无法读取原文件")
                            if (!(sourceHash contentEquals info.hash)) throw CryptoException("原文件已变化，请重新选择")
                            stage = "verifying"
                            handler.postProgress(0, info.size, i, ids.size, taskId, "verifying")
                            // Decrypt the fresh output once more to make sure it round-trips before saving it
                            val verified = temp.inputStream().buffered().use { codec.decryptFile(it, null, password) }
                            if (!(verified.hash contentEquals info.hash) || verified.size != info.size || verified.name != info.name) throw CryptoException("加密结果的解密校验未通过，原文件保留")
                            // In hidden mode the output name is a random UUID, so the original
                            // name does not appear in the folder.
                            outName = if (hidden) "${UUID.randomUUID()}.lmenc" else "${sanitizeFileName(info.name)}.lmenc"
                        } else {
                            // The source is counted and hashed while it is read, to detect changes during processing
                            val digest = MessageDigest.getInstance("SHA-256"); val sourceSize = Ref.LongRef()
                            val decoded = (handler.resolver.openInputStream(info.uri)?.buffered()?.use { raw ->
                                VerifyingInputStream(raw, handler, sourceSize, info, digest).let { input ->
                                    temp.outputStream().buffered().use { output -> codec.decryptFile(input, output, password) }
                                }
                            } ?: throw CryptoException("无法读取加密文件"))
                            // The whole encrypted input must match the byte count and hash
                            // recorded when it was picked, not just decode successfully.
                            if (sourceSize.element != info.size || !(digest.digest() contentEquals info.hash)) throw CryptoException("加密文件在处理期间发生变化，请重新选择")
                            if (temp.length() != decoded.size) throw CryptoException("解密结果长度不一致")
                            // The name comes from inside the decrypted data, so it is sanitized
                            // before it is used as a document name.
                            outName = sanitizeFileName(decoded.name)
                        }
                        handler.throwIfCancelled(); handler.postProgress(0, temp.length(), i, ids.size, taskId, "saving")
                        val finalName = uniqueFileName(outName, names)
                        // Example: "photo (1).JPG" gives "jpg" and its registered MIME type. A
                        // name without a dot gives "", which finds no match and falls back to
                        // octet-stream.
                        val mime = if (mode == "encrypt") "application/octet-stream" else MimeTypeMap.getSingleton().getMimeTypeFromExtension(finalName.substringAfterLast('.', "").lowercase(Locale.ROOT)) ?: "application/octet-stream"
                        val createdDoc = DocumentsContract.createDocument(handler.resolver, directory, mime, finalName) ?: throw CryptoException("无法创建输出文件")
                        // Set right after creation so either catch can delete a partially written
                        // document.
                        createdUri = createdDoc
                        // Copies in 64 KiB chunks and checks for cancellation before each read.
                        // Progress for the chunks in between is throttled by postProgress.
                        handler.resolver.openOutputStream(createdDoc, "w")?.buffered()?.use { output ->
                            temp.inputStream().buffered().use { input ->
                                val buffer = ByteArray(65536)
                                var copied = 0L
                                try {
                                    while (true) {
                                        handler.throwIfCancelled()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        output.write(buffer, 0, read)
                                        copied += read
                                        handler.postProgress(copied, temp.length(), i, ids.size, taskId, "saving")
                                    }
                                } finally { buffer.fill(0) }
                            }
                        } ?: throw CryptoException("输出位置不可写")
                        // Both the temp file and the stored document are hashed under the same
                        // size limit. A mismatch means the provider did not store exactly what was
                        // written.
                        val expected = temp.inputStream().use { stream -> handler.computeSha256(stream, 106954752L).first }
                        val actual = handler.computeSha256ForUri(createdDoc, 106954752L).first
                        if (!(actual contentEquals expected)) {
                            throw CryptoException("保存结果不完整")
                        }
                        handler.throwIfCancelled()
                        // The provider may adjust the requested name on create, so the stored name
                        // is read back. That name is added to names and reported to the caller.
                        val saved = handler.queryFileInfo(createdDoc); val savedName = saved["name"] as String; names += savedName
                        if (mode == "encrypt") handler.encryptedFiles[info.id] = VerifiedFile(info, createdDoc, expected)
                        files += mapOf("sourceId" to info.id, "uri" to createdDoc.toString(), "name" to saved["name"] as String, "size" to temp.length(), "mode" to mode)
                    } catch (error: Exception) {
                        val cleanupFailed = removeOutput(handler, createdUri)
                        errors += mapOf("sourceId" to id, "label" to "第 $position 个文件", "message" to handler.errorMessage(error) + if (cleanupFailed) "；未完成输出无法清理，请检查文件夹" else "")
                    } catch (error: OutOfMemoryError) {
                        val cleanupFailed = removeOutput(handler, createdUri)
                        errors += mapOf("sourceId" to id, "label" to "第 $position 个文件", "message" to "内存不足，原文件保留" + if (cleanupFailed) "；请检查输出目录中的未完成文件" else "")
                    } finally { runCatching { temp.delete() } }
                }
                // Reached when the loop finishes. It still reports the cancel flag, because a
                // cancel requested after the last check is not otherwise visible.
                result = MapResultCallback(callback, mapOf("id" to taskId, "mode" to mode, "files" to files, "errors" to errors, "cancelled" to handler.cancelRequested.get()), 2)
            } catch (error: Exception) {
                // Reached by validation failures, a stale source, or a cancel thrown at the top of
                // the loop. Example: with ids a, b, c, if a is saved and cancel hits before b,
                // then b and c get "cancelled" entries.
                if (handler.cancelRequested.get()) {
                    val finished = (files.map { it["sourceId"] } + errors.map { it["sourceId"] as String }).toSet()
                    ids.forEachIndexed { i, id ->
                        if (id !in finished) errors += mapOf("sourceId" to id, "label" to "第 ${i + 1} 个文件", "message" to "任务已取消，此文件未处理")
                    }
                }
                // If any file was saved, the caller still receives the file list, with the error
                // as a warning. Otherwise only an error is returned.
                result = if (files.isNotEmpty()) MapResultCallback(callback, mapOf("id" to taskId, "mode" to mode, "files" to files, "errors" to errors, "cancelled" to handler.cancelRequested.get(), "warning" to handler.errorMessage(error)), 3) else ErrorResultCallback(callback, handler, error, 1)
            } catch (error: OutOfMemoryError) {
                result = ErrorAction(callback, 0)
            } finally { password.fill('\u0000'); handler.busy.set(false) }
            // Results are delivered from the main looper, the thread Flutter expects for channel
            // replies.
            handler.mainHandler.post(CallbackRunnable(handler, result, 1))
        }

        // True when a partially written output exists and could not be deleted
        fun removeOutput(handler: FileCryptoHandler, uri: Uri?): Boolean = uri?.runCatching { DocumentsContract.deleteDocument(handler.resolver, this) != true }?.getOrDefault(true) ?: false

        /**
         * Expects the map from queryFileInfo. A missing flags column yields 0 there, so such a
         * folder is treated as not writable.
         */
        fun requireWritableDirectory(map: Map<String, Any?>) {
            if (map["mimeType"] == DocumentsContract.Document.MIME_TYPE_DIR) {
                val flags = map["flags"] as Long
                if ((flags and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE.toLong()) != 0L) return
            }
            throw CryptoException("请选择可写的输出文件夹")
        }

        fun sanitizeFileName(name: String): String {
            // Replaces backslash, slash, colon and control characters 0x00 to 0x1f with "_", then
            // trims. Example: "a/b:c.txt" becomes "a_b_c.txt". The limit is in UTF-8 bytes, so 67
            // three-byte characters (201 bytes) are rejected.
            val safe = name.replace(Regex("[\\\\/:\\x00-\\x1f]"), "_").trim()
            if (safe.isEmpty() || safe == "." || safe == ".." || safe.toByteArray(Charsets.UTF_8).size > 200) throw CryptoException("文件名无效或过长，无法安全保存")
            return safe
        }

        fun uniqueFileName(name: String, existing: Set<String>): String {
            if (name !in existing) return name
            // Requiring the dot to be past the first character keeps leading-dot names whole.
            // Examples: "report.pdf" gives "report (1).pdf", ".env" gives ".env (1)", and "notes"
            // gives "notes (1)".
            val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            for (index in 1..10_000) {
                val candidate = "${name.substring(0, dot)} ($index)${name.substring(dot)}"
                if (candidate !in existing) return candidate
            }
            throw CryptoException("同名文件过多")
        }
    }

    /**
     * taskId is written on the main thread when processing starts and compared on "cancel".
     * runProcess itself uses the id passed to it.
     */
    var pendingResult: MethodChannel.Result? = null; @Volatile var taskId = ""
    /**
     * runProcess looks up picked files in sources by id and requires each source's mode to match
     * the request. encryptedFiles receives each verified encryption output, keyed by source id.
     */
    var eventSink: EventChannel.EventSink? = null; val busy = AtomicBoolean(false); val cancelRequested = AtomicBoolean(false); @Volatile var disposed = false; val sources = LinkedHashMap<String, Source>(); val encryptedFiles = LinkedHashMap<String, VerifiedFile>()
    /**
     * secureApplied records whether this handler added FLAG_SECURE, so it only clears a flag it
     * set itself.
     */
    val mainHandler = Handler(Looper.getMainLooper()); var lastProgressMillis = 0L; var secureApplied = false
    var mode = "encrypt"
    /**
     * Both channels register this instance as soon as it is constructed, and dispose unregisters
     * them.
     */
    val methodChannel = MethodChannel(messenger, "demovendor/file_crypto").apply { setMethodCallHandler(this@FileCryptoHandler) }
    val eventChannel = EventChannel(messenger, "demovendor/file_crypto/events").apply { setStreamHandler(this@FileCryptoHandler) }
    /**
     * The event is replayed to the next listener in onListen.
     */
    var pendingEvent: Any? = null
    val workDirectory: File get() = File(activity.cacheDir, "file-crypto")
    val resolver: ContentResolver get() = activity.contentResolver

    /**
     * Queued at construction, so it runs ahead of any work this handler submits later.
     */
    init { executor.execute(BackgroundTask(this, 0)) }
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // During cache maintenance only calls that cancel, release or toggle the secure flag are
        // let through.
        if (CacheFlags.cleaning.get() && call.method !in listOf("cancel", "cancelCompression", "release", "secure")) { result.error("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", null); return }
        when (call.method) {
            "pickFiles" -> openPicker(false, call.argument<String>("mode") ?: "encrypt", result)
            "pickDirectory" -> openPicker(true, "", result)
            "process" -> {
                // The flag claimed here is released in runProcess's finally block.
                if (!busy.compareAndSet(false, true)) { result.error("busy", "请等待当前操作结束", null); return }
                // hidden is true unless the argument is exactly false, so a missing argument means
                // hidden naming.
                val mode = call.argument<String>("mode") ?: "encrypt"; val ids = call.argument<List<String>>("ids") ?: emptyList(); val password = (call.argument<String>("password") ?: "").toCharArray(); val hidden = call.argument<Any>("hidden") != false; val directory = Uri.parse(call.argument<String>("directory") ?: ""); val requestedId = call.argument<String>("taskId") ?: ""
                taskId = requestedId
                cancelRequested.set(false); lastProgressMillis = 0
                // The Flutter result object is handed to the worker and answered later from the
                // main looper.
                executor.execute { runProcess(mode, ids, password, this, directory, requestedId, hidden, result) }
            }
            "open" -> { val uri = Uri.parse(call.argument<String>("uri") ?: ""); executor.execute(PendingTask(this, uri, result, 9)) }
            "cancel" -> { if (call.argument<Any>("taskId") == taskId) cancelRequested.set(true); result.success(null) }
            "clear" -> enqueueTask(result, CacheClearer(this, 2))
            "remove" -> enqueueTask(result, FileDeleter(call, this, 0))
            "deleteOriginals" -> enqueueTask(result, FileDeleter(call, this, 1))
            "secure" -> { setSecureFlag(call.argument<Any>("enabled") == true); result.success(null) }
            "release" -> { cancelRequested.set(true); executor.execute(BackgroundTask(this, 2)); setSecureFlag(false); result.success(null) }
            else -> result.notImplemented()
        }
    }
    /**
     * A listener that attaches late still gets the last stored event.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events; pendingEvent?.let { events?.success(it) } }; override fun onCancel(arguments: Any?) { eventSink = null }
    /**
     * Claims busy like the other entry points. Tree picks request a persistable grant. File picks
     * allow several openable documents of any type.
     */
    fun openPicker(tree: Boolean, modeName: String, callback: MethodChannel.Result) {
        if (!busy.compareAndSet(false, true)) { callback.error("busy", "请等待当前操作结束", null); return }
        cancelRequested.set(false)
        mode = modeName
        val intent = Intent(if (tree) Intent.ACTION_OPEN_DOCUMENT_TREE else Intent.ACTION_OPEN_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION).apply { if (tree) addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) else { addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"; putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) } }
        // If the picker cannot be launched, the stored result and the busy flag are both cleared
        // so later calls are not blocked.
        try { pendingResult = callback; activity.startActivityForResult(intent, if (tree) 4802 else 4801) } catch (e: Exception) { pendingResult = null; busy.set(false); callback.error("picker_unavailable", "无法打开系统文件选择器", null) }
    }
    /**
     * The task and its result are handed to PendingTask on the shared executor after busy is
     * claimed.
     */
    fun enqueueTask(callback: MethodChannel.Result, task: () -> Any?) {
        if (!busy.compareAndSet(false, true)) { callback.error("busy", "请等待当前操作结束", null); return }
        cancelRequested.set(false)
        executor.execute(PendingTask(this, task, callback, 8))
    }
    /**
     * Answers any open picker request with null so the caller is not left waiting. Cleanup is
     * queued behind whatever the executor is running.
     */
    fun dispose() { disposed = true; cancelRequested.set(true); pendingResult?.success(null); pendingResult = null; eventSink = null; setSecureFlag(false); methodChannel.setMethodCallHandler(null); eventChannel.setStreamHandler(null); executor.execute(BackgroundTask(this, 1)) }
    fun setSecureFlag(enabled: Boolean) {
        // Kotlin's infix "and" binds tighter than "!=", so this tests the masked bit.
        val window = activity.window; val current = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        if (enabled && !current) { window.addFlags(WindowManager.LayoutParams.FLAG_SECURE); secureApplied = true }
        else if (!enabled && secureApplied) { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE); secureApplied = false }
    }
    /**
     * Throws IOException, so in runProcess it is caught as an ordinary Exception. errorMessage
     * turns it into the cancelled text because it checks the flags first.
     */
    fun throwIfCancelled() { if (disposed || cancelRequested.get()) throw IOException("操作已取消") }
    /**
     * Checks for cancellation on each row and stops at 10,000 names. A null cursor means the
     * folder could not be read.
     */
    fun listChildNames(uri: Uri): MutableSet<String> { val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri)); val names = LinkedHashSet<String>(); return activity.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor -> while (cursor.moveToNext()) { throwIfCancelled(); if (names.size >= 10_000) throw CryptoException("文件夹内容过多，请选择其他位置"); names += cursor.getString(0) }; names } ?: throw CryptoException("无法读取输出文件夹") }
    /**
     * Reports with done at 0 or at total are always posted. Others are dropped within 150 ms of
     * the last post. Example: a post at 1000 ms, a drop at 1100 ms, and a post at 1160 ms.
     */
    fun postProgress(done: Long, total: Long, index: Int, count: Int, id: String, stage: String) { val now = SystemClock.elapsedRealtime(); if (done != 0L && done != total && now - lastProgressMillis < 150) return; lastProgressMillis = now; mainHandler.post(ProgressUpdate(this, id, stage, index, count, done, total)) }
    /**
     * Returns the digest and the byte count. The limit is checked before the chunk that crosses it
     * is hashed.
     */
    fun computeSha256(stream: InputStream, limit: Long): Pair<ByteArray, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        var total = 0L
        try {
            while (true) {
                throwIfCancelled()
                val read = stream.read(buffer)
                if (read < 0) break
                total += read
                if (total > limit) throw CryptoException("文件大小超过限制")
                digest.update(buffer, 0, read)
            }
            return digest.digest() to total
        } finally { buffer.fill(0) }
    }
    /**
     * The stream is closed by use even when hashing throws.
     */
    fun computeSha256ForUri(uri: Uri, limit: Long): Pair<ByteArray, Long> {
        val stream = activity.contentResolver.openInputStream(uri) ?: throw CryptoException("文件无法读取，原文件保留")
        return stream.use { computeSha256(it, limit) }
    }
    /**
     * Cancellation is tested first, so any failure after cancel or dispose is reported as
     * cancelled, whatever its type.
     */
    fun errorMessage(error: Exception): String = when { disposed || cancelRequested.get() -> "操作已取消"; error is CryptoException -> error.message ?: "加解密失败"; error is SecurityException -> "文件或目录授权不足，原文件保留"; else -> "文件处理失败，请检查密码、文件完整性及可用空间" }
    /**
     * Queries with a null projection and reads columns by name. A missing name, size or flags
     * column falls back to a placeholder name, -1 or 0. A mime_type column overrides the
     * resolver's type.
     */
    fun queryFileInfo(uri: Uri): Map<String, Any> {
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val uriText = uri.toString()
                var name = "文件"
                val nameIndex = cursor.getColumnIndex("_display_name")
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                val sizeIndex = cursor.getColumnIndex("_size")
                val size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else -1L
                val flagsIndex = cursor.getColumnIndex("flags")
                val flags = if (flagsIndex >= 0 && !cursor.isNull(flagsIndex)) cursor.getLong(flagsIndex) else 0L
                var type = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                val mimeIndex = cursor.getColumnIndex("mime_type")
                if (mimeIndex >= 0 && !cursor.isNull(mimeIndex)) type = cursor.getString(mimeIndex)
                return mapOf("uri" to uriText, "name" to name, "size" to size, "flags" to flags, "mimeType" to type)
            }
        }
        // Reached when the query returns null or no rows.
        throw CryptoException("文件或目录已失效，请重新选择")
    }
    // The cancel check that CheckReference kind 3 calls.
    fun check() = throwIfCancelled()
}
