/*
 * Holds the name, size and SHA-256 hash reported after decryption; equality and hashing compare
 * the hash bytes by content.
 */
package file.lmenc

data class DecryptedFileInfo(val name: String, val size: Long, val hash: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return other is DecryptedFileInfo && name == other.name && size == other.size && hash.contentEquals(other.hash)
    }

    override fun hashCode(): Int {
        return (name.hashCode() * 31 + size.hashCode()) * 31 + hash.contentHashCode()
    }
}
