/*
 * Holds a document's uri, name, size and MIME type, and flattens them into a string-keyed map with
 * the uri rendered as a string.
 */
package app.archive2

import android.net.Uri

data class DocumentInfo(
    val uri: Uri,
    val name: String,
    val size: Long,
    val mimeType: String,
) {
    fun toMap(): Map<String, Any> =
        mapOf(
            "uri" to uri.toString(),
            "name" to name,
            "size" to size,
            "mimeType" to mimeType,
        )
}
