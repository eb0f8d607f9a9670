package app.archive2

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/**
 * kind 0 reads through l3.w, 1 from an h3.b, and any other value from an h3.s. available, close
 * and toString special-case only 1 and 2.
 */
class StreamAdapter(
    val source: Closeable,
    val kind: Int
) : InputStream() {

    private fun doNothing() = Unit

    override fun read(): Int =
        when (kind) {
            0 -> (source as l3.w).i().read()
            1 -> {
                val buffer = source as h3.b
                if (buffer.b > 0L) {
                    // Masking with 255 maps the byte into 0..255, which leaves -1 free to mean end
                    // of stream.
                    buffer.q().toInt() and 255
                } else {
                    -1
                }
            }
            else -> {
                val sourceWrapper = source as h3.s
                if (sourceWrapper.c) {
                    throw IOException("closed")
                }
                val buffer = sourceWrapper.b
                // a.d is called with 8192 only when b is 0. A result of -1 ends the stream.
                if (buffer.b == 0L && sourceWrapper.a.d(buffer, 8192L) == -1L) {
                    -1
                } else {
                    buffer.q().toInt() and 255
                }
            }
        }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
        when (kind) {
            0 -> {
                val stream = source as l3.w
                // A zero-length request returns 0 without touching the stream.
                if (length == 0) 0 else stream.i().read(bytes, offset, length)
            }
            1 -> (source as h3.b).read(bytes, offset, length)
            else -> {
                val sourceWrapper = source as h3.s
                if (sourceWrapper.c) {
                    throw IOException("closed")
                }

                W0.f.n(bytes.size.toLong(), offset.toLong(), length.toLong())
                val buffer = sourceWrapper.b
                if (buffer.b == 0L && sourceWrapper.a.d(buffer, 8192L) == -1L) {
                    -1
                } else {
                    buffer.read(bytes, offset, length)
                }
            }
        }

    override fun available(): Int =
        when (kind) {
            // The value is clamped to Int.MAX_VALUE because available must return an Int.
            1 -> {
                (source as h3.b).b.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }
            2 -> {
                val sourceWrapper = source as h3.s
                if (sourceWrapper.c) {
                    throw IOException("closed")
                }
                sourceWrapper.b.b.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }
            else -> super.available()
        }

    override fun close() {
        when (kind) {
            // Closing a kind 1 adapter leaves the h3.b open. Kind 2 closes the wrapped source.
            1 -> Unit
            2 -> (source as h3.s).close()
            else -> super.close()
        }
    }

    override fun toString(): String =
        when (kind) {
            1 -> "${source as h3.b}.inputStream()"
            2 -> "${source as h3.s}.inputStream()"
            else -> super.toString()
        }
}
