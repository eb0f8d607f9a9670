/*
 * Handles each converted string chunk: it checks for cancellation, hashes the chunk's UTF-16 code
 * units, writes and counts them, enforces a 100 MB output cap, and reports progress against the
 * source length.
 */
package app.encoding

import kotlin.jvm.internal.Ref

internal class ConversionWriter(
    val converter: TextFileConverter,
    val digest: java.security.MessageDigest,
    val writer: java.io.OutputStreamWriter,
    val writtenChars: Ref.LongRef,
    val outputFile: java.io.File,
    val progressCallback: ProgressCallback,
    val sourceLength: Long
) : (Any?) -> Any? {

    override fun invoke(chunk: Any?): Any? {
        val text = chunk as String
        converter.cancelAction.invoke()
        text.forEach { char ->
            digest.update((char.code ushr 8).toByte())
            digest.update(char.code.toByte())
        }
        writer.write(text)
        writtenChars.element += text.length.toLong()
        if (outputFile.length() > 104857600L) {
            throw ConversionException("输出超过 100 MB，已停止转换")
        }
        progressCallback.invoke(writtenChars.element, sourceLength)
        return Unit
    }
}
