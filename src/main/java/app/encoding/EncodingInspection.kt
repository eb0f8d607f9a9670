/*
 * Holds one inspection's findings about a text file's encoding, which toMap flattens into a
 * string-keyed map, one entry per field.
 */
package app.encoding

data class EncodingInspection(
    val encoding: String?,
    val bom: Boolean,
    val certain: Boolean,
    val preview: String,
    val characters: Long,
    val lineEnding: String,
    val error: String?,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "encoding" to encoding,
        "bom" to bom,
        "certain" to certain,
        "preview" to preview,
        "characters" to characters,
        "lineEnding" to lineEnding,
        "error" to error,
    )
}
