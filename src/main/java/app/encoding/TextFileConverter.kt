/*
 * Inspects and converts the character encoding and line endings of text files. inspectFile picks
 * an encoding: a byte-order mark wins, then strict UTF-8, then GB18030, each tried through
 * analyzeFile, which decodes the whole file and counts line endings. convertFile checks the
 * options, then streams the text through openReader, processLines and a ConversionWriter into a
 * reporting encoder. It then re-reads the output through processLines and compares the two SHA-256
 * digests. cancelAction is invoked before each buffered read, so cancelling works only by throwing
 * from it.
 */
package app.encoding

import app.convert.PdfWriter
import kotlin.jvm.internal.Ref
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.UnmappableCharacterException
import java.security.MessageDigest

class TextFileConverter(val cancelAction: () -> Unit) {

    /**
     * A BOM result is marked certain. detectBom here is outside any try, so a UTF-32 mark makes
     * inspectFile throw rather than return an inspection.
     */
    fun inspectFile(file: File): EncodingInspection {
        detectBom(file).first?.let { return analyzeFile(file, it, true) }
        val utf8 = analyzeFile(file, "UTF-8", false)
        // A null error means the strict decoder found no malformed input and no forbidden control
        // character.
        if (utf8.error == null) return utf8
        val gb18030 = analyzeFile(file, "GB18030", false)
        return if (gb18030.error == null) gb18030 else EncodingInspection(
            null, false, false, "", 0L, "未知", "无法可靠识别，请手动选择当前编码"
        )
    }

    /**
     * Decoding and content errors come back as an inspection with a message, not as exceptions.
     * charCount counts UTF-16 chars, so one supplementary character counts as 2. The preview keeps
     * at most the first 4000 chars.
     */
    fun analyzeFile(file: File, encoding: String, certain: Boolean): EncodingInspection {
        val preview = StringBuilder()
        var pendingCr = false
        var charCount = 0L
        var cr = 0L
        var crlf = 0L
        var lf = 0L
        return try {
            openReader(file, encoding).use { source ->
                val buffer = CharArray(4096)
                while (true) {
                    cancelAction.invoke()
                    val n = source.read(buffer)
                    if (n < 0) break
                    for (i in 0 until n) {
                        val ch = buffer[i]
                        // Rejects NUL and all C0 controls except CR, LF, tab and form feed.
                        if (ch == '\u0000' || (ch.code < 32 && ch !in "\r\n\t\u000C")) {
                            throw ConversionException("文件包含非文本控制字符，请确认源编码或更换文本文件")
                        }
                        // A preceding '\r' is classified once the next character is known
                        if (pendingCr) {
                            // For "a\r\nb\rc", crlf ends at 1 and cr at 1. A '\r' followed by
                            // another '\r' counts one CR and falls through, leaving the second
                            // '\r' pending.
                            if (ch == '\n') crlf++ else cr++
                            if (ch == '\n') {
                                charCount++
                                if (preview.length < 4000) preview.append(ch)
                                pendingCr = false
                                continue
                            }
                            pendingCr = false
                        }
                        when (ch) {
                            '\r' -> pendingCr = true
                            '\n' -> lf++
                        }
                        charCount++
                        if (preview.length < 4000) preview.append(ch)
                    }
                }
            }
            // A '\r' as the last char had no follower, so it is counted as CR here.
            if (pendingCr) cr++
            // Do not leave half of a surrogate pair at the end of the preview
            if (preview.isNotEmpty() && preview[preview.lastIndex].isHighSurrogate()) {
                preview.setLength(preview.length - 1)
            }
            // More than one kind of ending present is reported as mixed.
            val endings = listOf(crlf, lf, cr).count { it > 0 }
            val ending = when {
                endings > 1 -> "混合换行"
                crlf > 0 -> "CRLF"
                lf > 0 -> "LF"
                cr > 0 -> "CR"
                else -> "无换行"
            }
            EncodingInspection(encoding, detectBom(file).second > 0, certain, preview.toString(), charCount, ending, null)
        } catch (_: CharacterCodingException) {
            EncodingInspection(encoding, detectBom(file).second > 0, certain, "", 0, "未知", "文件内容不符合 $encoding，请检查当前编码")
        } catch (e: ConversionException) {
            // This comes from control characters, an incomplete BOM or a BOM that disagrees with
            // the encoding, so no BOM flag is reported.
            EncodingInspection(encoding, false, certain, "", 0, "未知", e.message)
        }
    }

    /**
     * Returns the count that the ConversionWriter leaves in writtenChars. Nothing is written until
     * all the option checks pass.
     */
    fun convertFile(file: File, outputFile: File, options: EncodingOptions, progress: ProgressCallback): Long {
        val source = options.source
        val target = options.target
        if (target !in SUPPORTED_CHARSETS || source !in SUPPORTED_CHARSETS) {
            throw ConversionException("不支持所选编码")
        }
        if (options.newline !in listOf("keep", "LF", "CRLF", "CR")) {
            throw ConversionException("换行设置无效")
        }
        // bomBytes returns no bytes for GBK and GB18030, so those targets are refused here.
        if (options.bom && !target.startsWith("UTF-")) {
            throw ConversionException("GBK 和 GB18030 不支持写入 BOM")
        }
        val sourceDigest = MessageDigest.getInstance("SHA-256")
        val writtenChars = Ref.LongRef()
        val sourceLength = file.length()
        try {
            openReader(file, source).use { reader ->
                BufferedOutputStream(outputFile.outputStream(), 8192).use { raw ->
                    if (options.bom) raw.write(bomBytes(target))
                    // REPORT makes unmappable characters throw instead of being replaced.
                    OutputStreamWriter(raw, charset(target).newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)).use { out ->
                        processLines(reader, options.newline, ConversionWriter(this, sourceDigest, out, writtenChars, outputFile, progress, sourceLength))
                    }
                }
            }
        } catch (_: UnmappableCharacterException) {
            throw ConversionException("目标编码 $target 无法表示部分字符，请改选 UTF-8 或 GB18030；未替换或丢弃字符")
        } catch (_: CharacterCodingException) {
            throw ConversionException("源编码不匹配或存在无效字符，已停止转换，请检查当前编码")
        }
        // The size limit is checked only after the whole output has been written.
        if (outputFile.length() > 100L * 1024 * 1024) throw ConversionException("输出超过 100 MB")
        // Re-read the written file and compare its characters with what was written
        val targetDigest = MessageDigest.getInstance("SHA-256")
        // openReader also checks that any BOM in the output matches the target and skips it.
        // "keep" passes the text through unchanged.
        openReader(outputFile, target).use { verifier ->
            processLines(verifier, "keep", PdfWriter(1, this, targetDigest))
        }
        // The conversion is accepted only if both digests are equal.
        if (!targetDigest.digest().contentEquals(sourceDigest.digest())) {
            throw ConversionException("转换后字符校验不一致，未保存文件")
        }
        return writtenChars.element
    }

    /**
     * Emits one string per read chunk. pendingCr carries across chunks, so a '\r' ending one chunk
     * and a '\n' starting the next become one break. With "LF", "a\r\nb\rc" becomes "a\nb\nc".
     */
    fun processLines(reader: InputStreamReader, newline: String, output: (String) -> Any?) {
        val input = CharArray(4096)
        var pendingCr = false
        val lineBreak = when (newline) {
            "LF" -> "\n"
            "CRLF" -> "\r\n"
            "CR" -> "\r"
            else -> ""
        }
        while (true) {
            cancelAction.invoke()
            val n = reader.read(input)
            if (n < 0) break
            val builder = StringBuilder(n + 16)
            for (i in 0 until n) {
                val ch = input[i]
                if (ch == '\u0000' || (ch.code < 32 && ch !in "\r\n\t\u000C")) {
                    throw ConversionException("文件包含非文本控制字符，请确认源编码或更换文本文件")
                }
                // With "keep", lineBreak is empty and never used, and every char passes through.
                if (newline == "keep") {
                    builder.append(ch)
                    continue
                }
                // '\r' and "\r\n" both become a single line break
                if (pendingCr) {
                    // The break for the pending '\r' is written first. A following '\n' is then
                    // swallowed, and any other char is handled normally.
                    builder.append(lineBreak)
                    pendingCr = false
                    if (ch == '\n') continue
                }
                when (ch) {
                    '\r' -> pendingCr = true
                    '\n' -> builder.append(lineBreak)
                    else -> builder.append(ch)
                }
            }
            output.invoke(builder.toString())
        }
        // A trailing '\r' still needs its break.
        if (pendingCr) output.invoke(lineBreak)
    }

    companion object {
        /**
         * Both the source and the target must appear in this list.
         */
        val SUPPORTED_CHARSETS = listOf("UTF-8", "UTF-16LE", "UTF-16BE", "GBK", "GB18030")

        /**
         * Returns the BOM's encoding and length, or null and 0 when there is none.
         */
        fun detectBom(file: File): Pair<String?, Int> {
            val header = ByteArray(4)
            file.inputStream().use { input -> input.read(header) }
            // The length check stops unread zero bytes from matching. A 2-byte file FF FE fails
            // the 4-byte UTF-32 test (2 < 4) and is read as UTF-16LE.
            fun matches(vararg bytes: Int) = bytes.indices.all { (header[it].toInt() and 255) == bytes[it] } && file.length() >= bytes.size
            // This is tested first because the UTF-32LE mark FF FE 00 00 begins with the UTF-16LE
            // mark.
            if (matches(0xFF, 0xFE, 0, 0) || matches(0, 0, 0xFE, 0xFF)) {
                throw ConversionException("暂不支持 UTF-32，请使用 UTF-8、UTF-16 或中文编码文本")
            }
            return when {
                matches(0xEF, 0xBB, 0xBF) -> "UTF-8" to 3
                matches(0xFF, 0xFE) -> "UTF-16LE" to 2
                matches(0xFE, 0xFF) -> "UTF-16BE" to 2
                else -> null to 0
            }
        }

        /**
         * The caller owns the returned reader. A file without a BOM is accepted for any supported
         * encoding.
         */
        fun openReader(file: File, encoding: String): InputStreamReader {
            if (encoding !in SUPPORTED_CHARSETS || !Charset.isSupported(encoding)) throw ConversionException("设备不支持所选编码")
            val bom = detectBom(file)
            if (bom.first != null && bom.first != encoding) {
                throw ConversionException("文件 BOM 标记为 ${bom.first}，与所选 $encoding 不一致")
            }
            val input = BufferedInputStream(file.inputStream(), 8192)
            return try {
                // Skips the BOM bytes so the decoder never sees them.
                repeat(bom.second) { if (input.read() < 0) throw ConversionException("文件 BOM 不完整") }
                InputStreamReader(input, charset(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT))
            } catch (e: Exception) {
                // The stream is closed on failure, because no reader has taken ownership of it
                // yet.
                input.close(); throw e
            }
        }

        fun bomBytes(encoding: String) = when (encoding) {
            "UTF-8" -> byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
            "UTF-16LE" -> byteArrayOf(0xFF.toByte(), 0xFE.toByte())
            "UTF-16BE" -> byteArrayOf(0xFE.toByte(), 0xFF.toByte())
            else -> byteArrayOf()
        }
    }

}
