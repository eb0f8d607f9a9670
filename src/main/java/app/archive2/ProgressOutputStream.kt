/*
 * Wraps a BufferedOutputStream for one RAR entry. Every write first checks for cancellation, then
 * adds its length to the extractor's byte count, writes and reports progress under the entry's
 * name. Single-byte writes take the same path.
 */
package app.archive2

import com.github.junrar.rarfile.FileHeader
import java.io.BufferedOutputStream
import java.io.OutputStream

class ProgressOutputStream(
    val handler: ExtractionHandler,
    val extractor: ArchiveExtractor,
    val out: BufferedOutputStream,
    val file: FileHeader
) : OutputStream() {

    override fun write(value: Int) {
        write(byteArrayOf(value.toByte()), 0, 1)
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        ExtractionHandler.checkCancelled(handler)
        extractor.addBytes(length, 4294967296L)
        out.write(buffer, offset, length)
        extractor.reportProgress(file.fileName, false)
    }
}
