/*
 * Finishes a document pick off the main thread and answers the pending method-channel result. For
 * requestCode 4302 it persists access to the picked tree and returns the tree root's metadata
 * after a writability check. Otherwise it copies the picked file into the cache under a 100 MB
 * cap, imports it with DocumentConverter, and makes it the plugin's current source with a fresh
 * token. The shared busy flag is cleared whichever way the run ends.
 */
package app.convert

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import app.document.DocumentConverter
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID

internal class ImportTask(
    private val plugin: FileConversionPlugin,
    private val requestCode: Int,
    private val resultData: Intent,
    private val pickedUri: Uri,
    private val pendingResult: MethodChannel.Result,
) : Runnable {
    override fun run() {
        var inputFile: File? = null
        try {
            plugin.checkCancelled()
            val activity = plugin.activity
            val metadata =
                if (requestCode == 4302) {
                    val flags =
                        (resultData.flags and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    // A failure to persist the grant is ignored, so the pick still goes on.
                    runCatching {
                        activity.contentResolver.takePersistableUriPermission(pickedUri, flags)
                    }
                    plugin.queryMetadata(
                        DocumentsContract.buildDocumentUriUsingTree(
                            pickedUri,
                            DocumentsContract.getTreeDocumentId(pickedUri),
                        ),
                    ).also(FileConversionPlugin::checkWritable)
                } else {
                    val info = plugin.queryMetadata(pickedUri)
                    // This rejects early on the reported size, and the copy loop below enforces
                    // the same limit on the bytes actually read.
                    val size = info["size"] as Long
                    if (size > 104_857_600L) throw IOException("源文件不能超过 100 MB")
                    plugin.cacheDirectory().mkdirs()
                    // The file is assigned to the outer var so the catch blocks can delete a
                    // partial copy.
                    inputFile = File(plugin.cacheDirectory(), "input-${UUID.randomUUID()}")
                    // Copy the picked document into the cache, enforcing the size limit while reading.
                    activity.contentResolver.openInputStream(pickedUri)?.buffered()?.use { input ->
                        inputFile.outputStream().buffered().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var copied = 0L
                            while (true) {
                                plugin.checkCancelled()
                                val count = input.read(buffer)
                                if (count < 0) break
                                copied += count
                                if (copied > 104_857_600L) throw IOException("源文件不能超过 100 MB")
                                output.write(buffer, 0, count)
                            }
                        }
                    } ?: throw IOException("无法读取所选文件")
                    val converter = DocumentConverter(
                        plugin::checkCancelled,
                        { _, _, _ -> },
                    )
                    val document = converter.import(inputFile, info["name"] as String)
                    plugin.checkCancelled()
                    // The previous source's file is deleted only after the new import has
                    // succeeded, so a failed import leaves the old source in place.
                    plugin.source?.file?.delete()
                    plugin.source = document
                    plugin.sourceToken = UUID.randomUUID().toString()
                    // The result is a copy of the queried metadata with size replaced by the
                    // cached file's length, plus the token, kind, page count and target formats.
                    LinkedHashMap(info).apply {
                        putAll(
                            mapOf(
                                "token" to plugin.sourceToken,
                                "kind" to document.kind,
                                "pages" to document.pages,
                                "size" to inputFile.length(),
                                "formats" to document.getTargets(),
                            ),
                        )
                    }
                }
            // busy is freed before the reply is posted, so the next call is not refused as busy.
            plugin.busy.set(false)
            plugin.mainHandler.post { pendingResult.success(metadata) }
        } catch (error: Exception) {
            // On failure the reply carries the code INPUT_FAILED, and the partial cache file is
            // removed.
            plugin.busy.set(false)
            plugin.mainHandler.post { pendingResult.error("INPUT_FAILED", FileConversionPlugin.errorMessage(error), null) }
            inputFile?.delete()
        } catch (error: Throwable) {
            // Throwables that are not Exceptions only delete the cache file and rethrow, so no
            // reply is posted.
            inputFile?.delete()
            throw error
        } finally {
            plugin.busy.set(false)
        }
    }
}
