/*
 * Wraps either a text conversion job or a report of a failure to a Flutter result, chosen by mode.
 * Mode 0 reports a conversion error as "cancelled" or "encoding_failed". Mode 2 and any other mode
 * report "selection_failed", using the message from PdfMergeHandler or SolriMexPlugin. Mode 1
 * converts the cached source into a temporary file, creates a document in the chosen folder and
 * copies the file there. It then checks the copy by digest, records a SavedOutput, and removes the
 * new document if any step fails.
 */
package app.encoding

import android.net.Uri
import android.provider.DocumentsContract
import app.solrimex.PdfMergeHandler
import app.solrimex.SolriMexPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.Serializable
import java.util.Arrays
import java.util.UUID
import java.util.regex.Pattern

class TaskRunner : () -> Any {
    /**
     * The meaning of these fields depends on mode. In mode 1, owner is the session, result is the
     * MethodCall and token is the id; otherwise result is a MethodChannel.Result and token is the
     * Exception. The casts in invoke need the constructor used to match the mode.
     */
    val owner: Any
    val result: Any
    val token: Serializable
    val mode: Int

    constructor(session: ConversionPlugin, call: MethodCall, id: String) {
        mode = 1
        owner = session
        result = call
        token = id
    }

    constructor(result: MethodChannel.Result, owner: Any, error: Exception, mode: Int) {
        this.mode = mode
        this.result = result
        this.owner = owner
        token = error
    }

    override fun invoke(): Any = when (mode) {
        0 -> {
            val session = owner as ConversionPlugin
            // "cancelled" is chosen whenever a cancel was requested, whatever exception was
            // thrown.
            val code = if (session.cancelRequested.get()) "cancelled" else "encoding_failed"
            val message = session.errorMessage(token as Exception)
            (result as MethodChannel.Result).error(code, message, null)
        }
        1 -> convertToDocument(owner as ConversionPlugin, result as MethodCall, token as String)
        2 -> {
            val error = token as Exception
            val message = (owner as PdfMergeHandler).errorMessage(error)
            (result as MethodChannel.Result).error("selection_failed", message, null)
        }
        else -> {
            val error = token as Exception
            val message = (owner as SolriMexPlugin).errorMessage(error)
            (result as MethodChannel.Result).error("selection_failed", message, null)
        }
    }

    private fun convertToDocument(session: ConversionPlugin, call: MethodCall, id: String): Map<String, Any?> {
        val context = session.activity
        val source = session.requireSource(call.argument<String>("id"))
        val sourceName = source.name
        val target = call.argument<String>("target") ?: ""
        // A missing source encoding becomes "", a missing newline becomes "keep", and bom is on
        // only when the argument is exactly true.
        val options = EncodingOptions(
            call.argument<String>("source") ?: "",
            target,
            call.argument<String>("newline") ?: "keep",
            call.argument<Boolean>("bom") == true
        )
        val directory = Uri.parse(call.argument<String>("directory") ?: "")
        // The folder is checked before any conversion work starts.
        ConversionPlugin.requireWritableDirectory(session.queryDocument(directory))
        val output = File(session.cacheDirectory(), "output-" + UUID.randomUUID())
        var created: Uri? = null
        try {
            // Progress of 0 of 0 marks the start of a phase.
            session.postProgress(0L, 0L, id, "converting")
            val characters = TextFileConverter(cancelAction = session::throwIfCancelled)
                .convertFile(source.file, output, options, ProgressCallback(session, id))
            session.throwIfCancelled()
            session.postProgress(0L, output.length(), id, "saving")
            // "report.csv" gives "csv" and "report"; "README" gives "txt" and "README".
            val extension = sourceName.substringAfterLast('.', "txt")
            val baseName = sourceName.substringBeforeLast('.', sourceName)
            // Backslash, slash, colon and control characters 0x00 to 0x1f are each replaced by
            // "_".
            val pattern = Pattern.compile("[\\\\/:\\x00-\\x1f]")
            val cleaned = pattern.matcher(baseName).replaceAll("_")
            val shortName = cleaned.take(80)
            // For example, "a:b.csv" with target "UTF-8" asks for "a_b_UTF-8.csv"; a blank base
            // name falls back to "文本".
            val displayName = session.uniqueChildName(
                directory,
                (if (shortName.isBlank()) "文本" else shortName) + "_" + target + "." + extension
            )
            val document = DocumentsContract.createDocument(context.contentResolver, directory, "text/plain", displayName)
                ?: throw ConversionException("无法创建输出文件")
            // Remembered so the catch block can delete a partly written document.
            created = document
            val sink = (context.contentResolver.openOutputStream(document, "w")
                ?: throw ConversionException("输出目录不可写，请重新选择")).buffered()
            sink.use { out ->
                FileInputStream(output).buffered().use { input ->
                    val bytes = ByteArray(32768)
                    var written = 0L
                    while (true) {
                        session.throwIfCancelled()
                        val read = input.read(bytes)
                        if (read < 0) break
                        out.write(bytes, 0, read)
                        written += read
                        // The total for progress is the size of the converted file.
                        session.postProgress(written, output.length(), id, "saving")
                    }
                }
            }
            // 104857600 is 100 × 1024 × 1024. The local digest must equal the digest read back
            // from the document; a mismatch throws, which removes the document.
            val hash = FileInputStream(output).use { session.digestStream(it, 104857600L) }
            if (!Arrays.equals(session.digestUri(document, 104857600L), hash)) {
                throw ConversionException("保存结果校验失败")
            }
            session.throwIfCancelled()
            val details = session.queryDocument(document)
            session.savedOutput = SavedOutput(id, source, document, hash)
            // Cleared once the result is recorded, so the catch block never deletes a finished
            // document.
            created = null
            return details + mapOf(
                "id" to id,
                "sourceName" to sourceName,
                "sourceEncoding" to options.source,
                "targetEncoding" to options.target,
                "newline" to options.newline,
                "bom" to options.bom,
                "characters" to characters,
                "size" to output.length()
            )
        } catch (e: Exception) {
            // Remove the partly written document; report when it cannot be removed.
            val pending = created
            val leftover = if (pending != null) {
                // A thrown exception counts the same as deleteDocument returning false: the
                // document is left over.
                !runCatching { DocumentsContract.deleteDocument(context.contentResolver, pending) }.getOrDefault(false)
            } else {
                false
            }
            if (leftover) {
                throw ConversionException(session.errorMessage(e) + "；未完成输出无法清理，请检查目标文件夹")
            }
            // When cleanup succeeds or nothing was created, the original exception is rethrown
            // unchanged.
            throw e
        } finally {
            // The temporary output is deleted on success and on failure.
            runCatching { output.delete() }
        }
    }
}
