/*
 * Adapts three byte sources to InputStream: a 7z file, an okio Buffer and an okio BufferedSource.
 * Every method switches on kind and casts source, so source must match kind or a
 * ClassCastException follows.
 */
package app.archive2

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.Objects
import okio.Buffer
import okio.BufferedSource
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * kind 0 reads through a SevenZFile, 1 from an okio Buffer, and any other value from an okio
 * BufferedSource. available, close
 * and toString special-case only 1 and 2.
 */
class StreamAdapter(
    val source: Closeable,
    val kind: Int
) : InputStream() {

    override fun read(): Int =
        when (kind) {
            0 -> (source as SevenZFile).read()
            1 -> {
                val buffer = source as Buffer
                if (buffer.size > 0L) {
                    // Masking with 255 maps the signed byte to 0..255, so a 0xFF byte returns 255
                    // rather than the end-of-stream value -1.
                    buffer.readByte().toInt() and 255
                } else {
                    -1
                }
            }
            else -> {
                val bufferedSource = source as BufferedSource
                if (!bufferedSource.isOpen) {
                    throw IOException("closed")
                }
                val buffer = bufferedSource.buffer
                // The source is read only when the buffer is empty. Running out ends the stream.
                if (buffer.size == 0L && !bufferedSource.request(1L)) {
                    -1
                } else {
                    buffer.readByte().toInt() and 255
                }
            }
        }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
        when (kind) {
            0 -> {
                val stream = source as SevenZFile
                // A zero-length request returns 0 without touching SevenZFile, as InputStream's
                // contract asks.
                if (length == 0) 0 else stream.read(bytes, offset, length)
            }
            // okio's Buffer.read returns -1 when the buffer is empty, which serves as the
            // end-of-stream signal here.
            1 -> (source as Buffer).read(bytes, offset, length)
            else -> {
                val bufferedSource = source as BufferedSource
                if (!bufferedSource.isOpen) {
                    throw IOException("closed")
                }

                // Throws IndexOutOfBoundsException when offset and length do not fit inside bytes.
                Objects.checkFromIndexSize(offset, length, bytes.size)
                val buffer = bufferedSource.buffer
                if (buffer.size == 0L && !bufferedSource.request(1L)) {
                    -1
                } else {
                    // Only bytes already buffered are copied, so one call may return fewer than
                    // length even when more data follows.
                    buffer.read(bytes, offset, length)
                }
            }
        }

    override fun available(): Int =
        when (kind) {
            // Reports the buffered byte count, capped at Int.MAX_VALUE so a larger buffer does not
            // overflow the Int.
            1 -> {
                (source as Buffer).size.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }
            2 -> {
                val bufferedSource = source as BufferedSource
                if (!bufferedSource.isOpen) {
                    throw IOException("closed")
                }
                // Counts only bytes already buffered, not what the underlying source could still
                // deliver.
                bufferedSource.buffer.size.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }
            else -> super.available()
        }

    override fun close() {
        when (kind) {
            // Closing a kind 1 adapter leaves the Buffer open. Kind 2 closes the wrapped source.
            1 -> Unit
            2 -> (source as BufferedSource).close()
            else -> super.close()
        }
    }

    override fun toString(): String =
        when (kind) {
            1 -> "${source as Buffer}.inputStream()"
            2 -> "${source as BufferedSource}.inputStream()"
            else -> super.toString()
        }
}
