/*
 * Immutable pairing of a Source with the Uri of its output and a hash of that output.
 * DeleteRequest holds a list of these.
 */
package app.task

import android.net.Uri

/**
 * 可删除项：源图、产物 Uri 及其哈希值
 */
public class DeletableItem(
    public val source: Source,
    public val output: Uri,
    public val outputHash: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeletableItem) return false
        if (source != other.source) return false
        if (output != other.output) return false
        // Arrays compare by identity by default, so contentEquals is needed for two items with
        // equal hash bytes to count as equal.
        if (!outputHash.contentEquals(other.outputHash)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + output.hashCode()
        result = 31 * result + outputHash.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "Deletable(source=$source, output=$output, outputHash=${outputHash.contentToString()})"
    }
}
