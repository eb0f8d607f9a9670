/*
 * Holds the settings for one conversion: target format, quality, an inclusive page range and a
 * layout flag.
 */
package app.convert

/**
 * PdfConverter reads firstPage and lastPage as 1-based and inclusive, rendering PDF page indices
 * firstPage-1 through lastPage-1.
 */
data class ConversionOptions(
    val target: String,
    val quality: Int,
    val firstPage: Int,
    val lastPage: Int,
    val keepLayout: Boolean,
) {
    // 哈希与文本表示按 target、keepLayout、quality、firstPage、lastPage 的顺序组合字段。
    override fun hashCode(): Int =
        (((target.hashCode() * 31 + keepLayout.hashCode()) * 31 + quality.hashCode()) * 31 + firstPage.hashCode()) * 31 + lastPage.hashCode()

    override fun toString(): String =
        "ConversionOptions(target=$target, keepLayout=$keepLayout, quality=$quality, firstPage=$firstPage, lastPage=$lastPage)"
}
