/*
 * Holds an imported source: its provider URI, display name, cached copy and digest; toString
 * prints the hash bytes, not the array reference.
 */
package app.encoding

import android.net.Uri
import java.io.File
import java.util.Arrays

data class SourceRecord(
    val id: String,
    @JvmField
    val uri: Uri,
    val name: String,
    @JvmField
    val file: File,
    @JvmField
    val hash: ByteArray
) {
    override fun toString(): String =
        "Source(id=" + id + ", uri=" + uri + ", name=" + name + ", file=" + file + ", hash=" + Arrays.toString(hash) + ")"
}
