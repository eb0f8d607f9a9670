/*
 * Carries a conversion's source and target encodings, newline choice and BOM flag.
 */
package app.encoding

data class EncodingOptions(
    val source: String,
    val target: String,
    val newline: String,
    val bom: Boolean,
)
