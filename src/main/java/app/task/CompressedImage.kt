/*
 * Immutable value describing a compressed output file with its format, dimensions and the byte
 * size of the original, compared by all five fields.
 */
package app.task

import java.io.File

/**
 * 压缩结果
 */
public class CompressedImage(
    public val file: File,
    public val format: String,
    public val width: Int,
    public val height: Int,
    public val originalBytes: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompressedImage) return false
        if (file != other.file) return false
        if (format != other.format) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (originalBytes != other.originalBytes) return false
        return true
    }

    /**
     * Folds the fields in the same order as equals with multiplier 31, so instances that are equal
     * share a hash.
     */
    override fun hashCode(): Int {
        var result = file.hashCode()
        result = 31 * result + format.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        result = 31 * result + originalBytes.hashCode()
        return result
    }

    /**
     * Prints every field, including the file path through File.toString.
     */
    override fun toString(): String {
        return "CompressedImage(file=$file, format=$format, width=$width, height=$height, originalBytes=$originalBytes)"
    }
}
