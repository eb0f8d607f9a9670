/*
 * Wraps the source stream so every byte read is counted in a caller-owned LongRef and fed to the
 * digest, failing once the count passes the size recorded in the Source.
 */
package file.lmenc

import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

// 边复制边计算源文件哈希。读到 EOF 后即为本次复制所用字节流的真实摘要。
class VerifyingInputStream(
    stream: BufferedInputStream,
    private val handler: FileCryptoHandler,
    private val counter: Ref.LongRef,
    private val source: Source,
    private val digest: MessageDigest
) : FilterInputStream(stream) {
    override fun read(): Int {
        val value =
            super.read()
        // Cancellation is checked only when a byte arrives, so reaching EOF never triggers it.
        if (value >= 0) {
            handler.throwIfCancelled()
            counter.element++
            if (counter.element > source.size) {
                throw CryptoException("源文件大小已变化")
            }
            digest.update(value.toByte())
        }
        return value
    }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int
    ): Int =
        handler.throwIfCancelled().let {
            // The bulk read checks cancellation before reading, unlike the single-byte read.
            super.read(
                buffer,
                offset,
                length
            )
        }.also {
            if (it > 0) {
                counter.element += it
                // The size check runs before digest.update, so bytes past the recorded size never
                // reach the digest; the counter is shared, so the running total is visible outside
                // the stream.
                if (counter.element > source.size) {
                    throw CryptoException("源文件大小已变化")
                }
                digest.update(buffer, offset, it)
            }
        }
}
