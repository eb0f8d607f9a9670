/*
 * The exception from throwIfCancelled leaves through write, so whoever saves into this stream sees
 * the save fail with it partway through the document.
 */
package app.solrimex

import java.io.OutputStream

/**
 * Passes the merged document's bytes on to out, stopping with a cancel before each write.
 */
class StreamWriter(private val handler: PdfMergeHandler, private val out: OutputStream) : OutputStream() {
    override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        handler.throwIfCancelled()
        out.write(buffer, offset, length)
    }

    override fun flush() = out.flush()

    override fun close() = out.close()
}
