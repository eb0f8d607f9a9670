/*
 * Adapts one of three archive streams to a (buffer, length) writer, so a copy loop can push chunks
 * without knowing the format. Each call writes the first length bytes of buffer.
 */
package app.archive2

import java.io.Closeable
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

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
        // Mode 0 expects a zip4j stream, mode 1 a tar stream, and any other value a 7z file; a
        // stream that does not match its mode fails at the cast.
        when (mode) {
            0 -> (output as ZipOutputStream).write(buffer, 0, length)
            1 -> (output as TarArchiveOutputStream).write(buffer, 0, length)
            else -> (output as SevenZOutputFile).write(buffer, 0, length)
        }
    }
}
