/*
 * Immutable value describing an image waiting to be compressed. Source embeds it, so its
 * field-by-field equality feeds into Source equality.
 */
package app.task

import java.io.File

/**
 * 待压缩图片：文件、格式与尺寸
 */
public class CompressionImage(
    public val file: File,
    public val format: String,
    public val width: Int,
    public val height: Int
) {
    /**
     * Compares file, format, width and height, where File equality is by path, not by file
     * content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompressionImage) return false
        if (file != other.file) return false
        if (format != other.format) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    /**
     * Uses the same four fields as equals, with multiplier 31.
     */
    override fun hashCode(): Int {
        var result = file.hashCode()
        result = 31 * result + format.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString(): String {
        return "CompressionImage(file=$file, format=$format, width=$width, height=$height)"
    }
}
