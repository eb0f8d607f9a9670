/*
 * Answers a pending compression's channel result with a map describing the written archive: it
 * takes the name and size from the document, the uri from this callback, and a MIME type from the
 * requested format.
 */
package app.archive2

import android.net.Uri

class DocumentInfoCallback(
    val pending: PendingCompression,
    val uri: Uri,
    val documentInfo: DocumentInfo,
    val plugin: ArchiveToolsHandler,
) : () -> Unit {
    override fun invoke() {
        val format = pending.archiveFormat
        // Only "7z" and "tarGzip" get their own types; any other format string, including an
        // unknown one, is reported as zip.
        val mimeType = if (format == "7z") {
            "application/x-7z-compressed"
        } else if (format == "tarGzip") {
            "application/gzip"
        } else {
            "application/zip"
        }
        pending.result.success(
            mapOf(
                "uri" to uri.toString(),
                "name" to documentInfo.name,
                "size" to documentInfo.size,
                "mimeType" to mimeType,
            ),
        )
    }
}
