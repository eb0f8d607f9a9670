/*
 * Describes one input file and maps its kind to the output formats offered for it.
 */
package app.convert

import java.io.File

data class ConversionInput(val name: String, val pages: Int, val kind: String, val file: File) {
    /**
     * The match is exact and case-sensitive, so "md" gives four targets, while "PDF" or any
     * unlisted kind gives an empty list.
     */
    fun getTargets(): List<String> = when (kind) {
        "pdf" -> listOf("jpg", "png")
        "jpg" -> listOf("pdf", "png")
        "png" -> listOf("pdf", "jpg")
        "txt" -> listOf("pdf", "jpg", "png")
        "md" -> listOf("pdf", "jpg", "txt", "png")
        "webp" -> listOf("pdf", "jpg", "png")
        else -> emptyList()
    }

    // 哈希与文本表示按 file、name、kind、pages 的顺序组合字段。
    override fun hashCode(): Int = ((file.hashCode() * 31 + name.hashCode()) * 31 + kind.hashCode()) * 31 + pages.hashCode()

    override fun toString(): String = "ConversionInput(file=$file, name=$name, kind=$kind, pages=$pages)"
}
