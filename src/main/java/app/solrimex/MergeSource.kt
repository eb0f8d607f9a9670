/*
 * toMap builds the channel map; size is read from the cached file on each call, and is 0 if the
 * file is gone.
 */
package app.solrimex

import java.io.File

/**
 * One picked PDF, copied to the merge cache: uri is the picked document, file the cached copy.
 */
data class MergeSource(val id: String, val uri: String, val name: String, val file: File, val pages: Int) {
    fun toMap(): Map<String, Any> = mapOf("id" to id, "uri" to uri, "name" to name, "size" to file.length(), "pages" to pages)
}
