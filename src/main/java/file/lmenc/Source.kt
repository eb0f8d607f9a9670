/*
 * Carries one picked file; toMap sends only id, name and size, keeping uri, hash and mode native.
 */
package file.lmenc

import android.net.Uri

// 待加密 / 待解密文件信息
data class Source(
        val id: String,
        val uri: Uri,
        val name: String,
        val size: Long,
        val hash: ByteArray,
        val mode: String
) {
    fun toMap(): Map<String, Any> = mapOf("" to id, "name" to name, "size" to size)
}
