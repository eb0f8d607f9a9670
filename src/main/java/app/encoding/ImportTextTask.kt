/*
 * Imports a picked text file into the cache as the session's current source, or, when mode is
 * 4702, keeps access to a picked folder tree and checks that it can be written. The import checks
 * the extension and reported size, then copies the stream in 32 KiB chunks, checking for
 * cancellation and counting bytes. The copy is then inspected and digested. Only after that does
 * it replace the previous source record, deleting that record's cached file and clearing the saved
 * output. The keepInput flag makes the finally block delete the new copy on any failure.
 */
package app.encoding

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.util.UUID

class ImportTextTask(
    val mode: Int,
    val intent: Intent,
    val session: ConversionPlugin,
    val uri: Uri
) : () -> Any {
    override fun invoke(): Any {
        // Directory selection: keep access to the tree and make sure it can be written to.
        if (mode == 4702) {
            // Only the read and write grant bits are kept from the returned intent, because
            // persisting can only cover access that was actually granted.
            val flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // A failure to persist access is ignored, so the selection still goes on to the
            // writability check.
            runCatching { session.activity.contentResolver.takePersistableUriPermission(uri, flags) }
            // Turns the tree URI into the URI of its root document so its metadata can be queried.
            val document = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))!!
            return session.queryDocument(document).also { ConversionPlugin.requireWritableDirectory(it) }
        }

        val metadata = session.queryDocument(uri)
        val name = metadata["name"] as String
        val supported = listOf("txt", "csv", "json", "md", "markdown", "log")
        // A name with no dot gives an empty extension and is rejected; "Notes.TXT" gives "txt" and
        // is accepted.
        if (!supported.contains(name.substringAfterLast('.', "").lowercase())) {
            throw ConversionException("请选择 TXT、CSV、JSON、Markdown 或 LOG 文本文件")
        }
        // The size reported by the provider is only a first check; the copy loop below counts the
        // bytes actually read.
        val size = metadata["size"] as Long
        if (size > 20971520L) {
            throw ConversionException("文本文件不能超过 20 MB")
        }
        session.cacheDirectory().mkdirs()
        // The random name keeps this copy apart from earlier ones until the import succeeds.
        val input = File(session.cacheDirectory(), "input-${UUID.randomUUID()}")
        var keepInput = false
        try {
            val source = session.activity.contentResolver.openInputStream(uri)
                ?: throw ConversionException("无法读取文件")
            source.buffered().use { stream ->
                input.outputStream().buffered().use { output ->
                    val bytes = ByteArray(32 * 1024)
                    var total = 0L
                    while (true) {
                        // Checked before each read, so a cancel takes effect within one chunk.
                        session.throwIfCancelled()
                        val read = stream.read(bytes)
                        if (read < 0) break
                        total += read
                        // A stream of exactly 20971520 bytes passes; one byte more throws before
                        // that chunk is written.
                        if (total > 20971520L) {
                            throw ConversionException("文本文件不能超过 20 MB")
                        }
                        output.write(bytes, 0, read)
                    }
                }
            }
            val inspection = TextFileConverter(cancelAction = session::throwIfCancelled).inspectFile(input)
            val digest = input.inputStream().use { session.digestStream(it, 20971520L) }
            // The last cancellation check comes before session state changes, so a cancelled
            // import leaves the previous source in place.
            session.throwIfCancelled()
            session.sourceFile?.file?.delete()
            // The saved output refers to the replaced source, so it is cleared.
            session.savedOutput = null
            val id = UUID.randomUUID().toString()
            session.sourceFile = SourceRecord(id, uri, name, input, digest)
            // Set once the record owns the file, so the finally block keeps it.
            keepInput = true
            // The later map wins, so "size" becomes the copied length rather than the size the
            // provider reported.
            return metadata + mapOf(
                "id" to id,
                "size" to input.length(),
                "inspection" to inspection.toMap()
            )
        } finally {
            if (!keepInput) input.delete()
        }
    }
}
