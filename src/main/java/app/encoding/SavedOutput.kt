/*
 * Holds a saved conversion result with its source and digest; toString prints the hash bytes, not
 * the array reference.
 */
package app.encoding

import android.net.Uri
import java.util.Arrays

data class SavedOutput(
    @JvmField
    val id: String,
    @JvmField
    val source: SourceRecord,
    @JvmField
    val uri: Uri,
    @JvmField
    val hash: ByteArray
) {
    override fun toString(): String =
        "Saved(id=" + id + ", source=" + source + ", uri=" + uri + ", hash=" + Arrays.toString(hash) + ")"
}
