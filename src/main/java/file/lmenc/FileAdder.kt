/*
 * Turns a picker result into either a checked output directory or new entries in the handler's
 * shared sources map, shaped as maps for the method-channel reply. When kind is 4802 it keeps the
 * tree permission and returns that directory's info. Otherwise it gathers every picked URI,
 * validates each one, hashes it through handler.computeSha256ForUri and stores a Source under a
 * fresh UUID. Per-file failures are collected as numbered messages, while cancellation or more
 * than 20 clip items end the whole call, and sources added before such an abort stay in
 * handler.sources.
 */
package file.lmenc

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.util.UUID

@Suppress("DEPRECATION")
class FileAdder(
    private val kind: Int,
    private val intent: Intent,
    private val handler: FileCryptoHandler
) : () -> Any {
    override fun invoke(): Any {
        if (kind == 4802) {
            val treeUri = intent.data ?: throw CryptoException("没有选择输出目录")
            // Only the read and write grant bits from the intent are passed on, and runCatching
            // discards any failure to persist them, so requireWritableDirectory decides whether
            // the directory is usable.
            val permissionFlags = intent.flags and
                (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            runCatching {
                handler.activity.contentResolver.takePersistableUriPermission(
                    treeUri,
                    permissionFlags
                )
            }
            val directoryUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)
            )
            val directoryInfo = handler.queryFileInfo(directoryUri)
            FileCryptoHandler.requireWritableDirectory(directoryInfo)
            return directoryInfo
        }
        // A set stops a URI that appears in both clipData and data from being processed twice;
        // mutableSetOf keeps insertion order, so clip items come first.
        val uris = mutableSetOf<Uri>()
        intent.clipData?.let {
            if (it.itemCount > 20) throw CryptoException("每次最多选择 20 个文件")
            uris += (0 until it.itemCount)
                .map { index -> it.getItemAt(index).uri }
        }
        intent.data?.let { uris += it }
        val added = ArrayList<Map<String, Any>>()
        val errors = ArrayList<String>()
        // Starts from the sizes already held, so the cap covers earlier picks too: with
        // 150,000,000 bytes held, a 70,000,000-byte file gives 220,000,000, which is rejected and
        // leaves totalSize unchanged.
        var totalSize = handler.sources.values.sumOf { it.size }
        uris.forEachIndexed { index, uri ->
            handler.throwIfCancelled()
            try {
                if (handler.sources.size >= 20) {
                    throw CryptoException("最多添加 20 个文件")
                }
                if (handler.sources.values.any { it.uri == uri }) {
                    throw CryptoException("此文件已添加")
                }
                val info = handler.queryFileInfo(uri)
                if (handler.mode == "encrypt") {
                    // The returned name is discarded; the call serves only to reject a name it
                    // throws on.
                    FileCryptoHandler.sanitizeFileName(
                        info["name"] as String
                    )
                }
                val maxBytes =
                    if (handler.mode == "decrypt") 106954752L else 104857600L
                // Decrypt mode reads the header before hashing, so a file that readHeader rejects
                // fails early; use closes the stream either way.
                if (handler.mode == "decrypt") {
                    val stream = handler.activity.contentResolver.openInputStream(uri)
                        ?: throw CryptoException("无法读取加密文件")
                    stream.use {
                        LmencFileCodec.readHeader(it)
                    }
                }
                val digestResult = handler.computeSha256ForUri(uri, maxBytes)
                val hash = digestResult.first
                val size = digestResult.second
                val newTotalSize = totalSize + size
                if (newTotalSize > 209715200L) {
                    throw CryptoException("所选文件总计不能超过 200 MB")
                }
                val id = UUID.randomUUID().toString()
                val source = Source(
                    id = id,
                    uri = uri,
                    name = info["name"] as String,
                    size = size,
                    hash = hash,
                    mode = handler.mode
                )
                handler.sources[id] = source
                added += source.toMap()
                totalSize = newTotalSize
            } catch (e: Exception) {
                // The number is the 1-based position within the de-duplicated URI set, not within
                // the picker's list.
                errors += "" + (index + 1) + "" +
                    handler.errorMessage(e)
            }
        }
        return mapOf("added" to added, "errors" to errors)
    }
}
