/*
 * Immutable compression settings, holding a target format, a quality and a longestEdge value, with
 * equality and hash over all three.
 */
package app.task

/**
 * 压缩配置
 */
public class ImageCompressionOptions(
    public val format: String,
    public val quality: Int,
    public val longestEdge: Int
) {
    /**
     * Format is compared as a String by value, so options built separately from the same values
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageCompressionOptions) return false
        if (format != other.format) return false
        if (quality != other.quality) return false
        if (longestEdge != other.longestEdge) return false
        return true
    }

    /**
     * Uses the same three fields as equals, with multiplier 31.
     */
    override fun hashCode(): Int {
        var result = format.hashCode()
        result = 31 * result + quality.hashCode()
        result = 31 * result + longestEdge.hashCode()
        return result
    }

    override fun toString(): String {
        return "ImageCompressionOptions(format=$format, quality=$quality, longestEdge=$longestEdge)"
    }
}
