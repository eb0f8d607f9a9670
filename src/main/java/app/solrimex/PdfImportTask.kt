/*
 * Handles the PDF version of a pick. For requestCode 4502 it persists access to the picked tree
 * and returns its root's metadata after a writability check. Otherwise it copies the PDF into the
 * work directory under a 100 MB cap, parses and validates it with PDFBox, and opens a PdfRenderer
 * for previews. It then installs the document and the renderer as the plugin's current session.
 * The reply is built inside the try and posted only after the finally block has cleared busy.
 */
package app.solrimex

import android.content.Intent
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.LinkedHashMap
import java.util.UUID

internal class PdfImportTask(
    private val plugin: SolriMexPlugin,
    private val requestCode: Int,
    private val resultData: Intent,
    private val pickedUri: Uri,
    private val pendingResult: MethodChannel.Result,
) : Runnable {
    override fun run() {
        // The reply stays null only when some other throwable is rethrown, and in that case the
        // post at the end is never reached.
        var reply: (() -> Unit)? = null
        var sourceFile: File? = null
        try {
            plugin.checkNotCancelled()
            val context = plugin.activity
            val metadata =
                if (requestCode == 4502) {
                    val flags =
                        (resultData.flags and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    runCatching {
                        context.contentResolver.takePersistableUriPermission(pickedUri, flags)
                    }
                    plugin.queryDocumentInfo(
                        DocumentsContract.buildDocumentUriUsingTree(
                            pickedUri,
                            DocumentsContract.getTreeDocumentId(pickedUri),
                        ),
                    ).also(SolriMexPlugin::requireWritableDirectory)
                } else {
                    val info = plugin.queryDocumentInfo(pickedUri)
                    val size = info["size"] as Long
                    if (size > 104_857_600L) throw PdfException("PDF 不能超过 100 MB")
                    plugin.getWorkDir().mkdirs()
                    val file = File(plugin.getWorkDir(), "source-${UUID.randomUUID()}.pdf")
                    // The file is recorded so that every catch branch can delete a partial or
                    // rejected copy.
                    sourceFile = file
                    // Copy the picked PDF into the cache, enforcing the size limit while reading.
                    (context.contentResolver.openInputStream(pickedUri)
                        ?: throw PdfException("无法读取所选 PDF")).buffered().use { input ->
                        file.outputStream().buffered().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var copied = 0L
                            while (true) {
                                plugin.checkNotCancelled()
                                val count = input.read(buffer)
                                if (count < 0) break
                                copied += count
                                if (copied > 104_857_600L) throw PdfException("PDF 不能超过 100 MB")
                                output.write(buffer, 0, count)
                            }
                        }
                    }
                    plugin.getWorkDir().mkdirs()
                    // PDFBox keeps up to 16 MB of buffers in memory and spills the rest, up to 300
                    // MB, into temp files in the work directory.
                    val options = MemoryUsageSetting.setupMixed(16_777_216L, 314_572_800L)
                    options.setTempDir(plugin.getWorkDir())
                    // The document is parsed only to validate it and count its pages, and use
                    // closes it before the renderer opens the same file.
                    val pages =
                        PDDocument.load(file, options).use { document ->
                            SolriMexPlugin.validateDocument(document)
                            document.numberOfPages
                        }
                    plugin.checkNotCancelled()
                    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    val renderer =
                        try {
                            PdfRenderer(descriptor)
                        } catch (error: Exception) {
                            descriptor.close()
                            throw PdfException("此 PDF 无法生成页面预览，请检查文件是否完整")
                        }
                    // The preview renderer must agree with the parsed document on the page count.
                    if (renderer.pageCount != pages) {
                        renderer.close()
                        throw PdfException("PDF 页数解析不一致，请先用原应用重新导出")
                    }
                    // The old renderer is closed only once the new one has proved usable, so an
                    // earlier failure keeps the previous session.
                    plugin.closeRenderer()
                    val id = UUID.randomUUID().toString()
                    // The session holds the copied file, which is why the file is deleted only on
                    // failure.
                    plugin.currentDocument = PdfSession(id, pages, info["name"] as String, file)
                    plugin.renderer = renderer
                    // The result is the queried metadata with the new session id and page count
                    // added and the copied file's actual length replacing size.
                    LinkedHashMap(info).apply {
                        putAll(
                            mapOf(
                                "id" to id,
                                "pages" to pages,
                                "size" to file.length(),
                            ),
                        )
                    }
                }
            reply = { pendingResult.success(metadata) }
        } catch (error: Exception) {
            reply = { pendingResult.error("PDF_FAILED", plugin.errorMessage(error), null) }
            sourceFile?.delete()
        } catch (error: OutOfMemoryError) {
            // Memory exhaustion gets its own OUT_OF_MEMORY code with the error's raw message.
            reply = { pendingResult.error("OUT_OF_MEMORY", error.message, null) }
            sourceFile?.delete()
        } catch (error: Throwable) {
            // Other throwables delete the copy and propagate without a reply.
            sourceFile?.delete()
            throw error
        } finally {
            plugin.busy.set(false)
        }
        plugin.mainHandler.post { reply?.invoke() }
    }
}
