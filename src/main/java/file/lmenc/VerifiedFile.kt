package file.lmenc

import android.net.Uri

// 记录已完成加密的源文件与输出文件；仅当后者可重新哈希验证时，才允许删除前者。
data class VerifiedFile(
        val source: Source,
        val output: Uri,
        val hash: ByteArray
)
