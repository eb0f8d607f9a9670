/*
 * total is a Ref shared with the caller, so its count keeps growing across every part written
 * through such wrappers.
 */
package app.solrimex

import java.io.OutputStream
import kotlin.jvm.internal.Ref

/**
 * Passes a split part's bytes on to out, stopping with a cancel before each write, and adds every
 * byte written to total.
 */
class CountingOutputStream(
    private val out: OutputStream,
    private val plugin: SolriMexPlugin,
    private val total: Ref.LongRef
) : OutputStream() {
    /**
     * Goes through the array form, so single bytes are checked and counted too.
     */
    override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        plugin.checkNotCancelled()
        out.write(buffer, offset, length)
        total.element += length
    }

    override fun flush() = out.flush()

    override fun close() = out.close()
}
