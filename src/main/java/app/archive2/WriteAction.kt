package app.archive2

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList
import l3.A_2
import l3.B_2
import l3.y

/**
 * Writes a chunk of a buffer to the archive output selected by [mode].
 */
class WriteAction(
    val output: Closeable,
    val mode: Int,
) : (ByteArray, Int) -> Unit {
    override fun invoke(
        buffer: ByteArray,
        length: Int,
    ) {
        when (mode) {
            0 -> (output as d3.j_2).write(buffer, 0, length)
            1 -> (output as m3.d).write(buffer, 0, length)
            else -> {
                val sevenZ = output as B_2
                // A length of zero or less writes nothing and does not build the encoder chain.
                if (length > 0) {
                    // the encoder chain of the current 7z entry is built on the first write
                    if (sevenZ.h == null) {
                        val files = sevenZ.b_3
                        // Writing needs an open entry; the chain is built for the last entry in
                        // the list.
                        if (files.isEmpty()) {
                            throw IllegalStateException("No current 7z entry")
                        }
                        var stream: OutputStream = l3.k_2(sevenZ)
                        val countingStreams = ArrayList<z3.b>()
                        var first = true
                        // Every coder after the first gets a counting stream beneath it; for
                        // example, two coders give one counting stream between them.
                        for (config in sevenZ.i(androidx.appcompat.widget.d.d(files, 1) as l3.p) as Iterable<y>) {
                            if (!first) {
                                val counting = z3.b(stream)
                                countingStreams.add(counting)
                                stream = counting
                            }
                            val method = config.a
                            // A method with no registered coder stops the write with an
                            // IOException.
                            val coder = l3.m_2.a.get(method) as l3.e?
                                ?: throw IOException("Unsupported compression method $method")
                            stream = coder.b(stream, config.b)
                            first = false
                        }
                        // With a single coder the counting array is left as it was.
                        if (countingStreams.isNotEmpty()) {
                            sevenZ.i = countingStreams.toTypedArray()
                        }
                        sevenZ.h = A_2(sevenZ, stream)
                    }
                    sevenZ.h.write(buffer, 0, length)
                }
            }
        }
    }
}
