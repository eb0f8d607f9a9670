/*
 * Immutable record for one source image, holding its id, Uri, display name, the CompressionImage
 * to compress and a hash byte array. DeletableItem embeds it, and ResultRunnable reads its name
 * when building retained messages.
 */
package app.task

import android.net.Uri

/**
 * 源图记录
 */
public class Source(
    public val sourceId: String,
    public val uri: Uri,
    public val name: String,
    public val image: CompressionImage,
    public val hash: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Source) return false
        if (sourceId != other.sourceId) return false
        if (uri != other.uri) return false
        if (name != other.name) return false
        if (image != other.image) return false
        // contentEquals compares the hash bytes, since array equals would compare references.
        if (!hash.contentEquals(other.hash)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sourceId.hashCode()
        result = 31 * result + uri.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + image.hashCode()
        // contentHashCode matches the content comparison done in equals.
        result = 31 * result + hash.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "Source(id=$sourceId, uri=$uri, name=$name, image=$image, hash=${hash.contentToString()})"
    }
}
