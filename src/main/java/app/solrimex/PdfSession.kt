package app.solrimex

import java.io.File

/**
 * The PDF opened for splitting and preview: its id, page count, display name and cached copy.
 */
data class PdfSession(val documentId: String, val pageCount: Int, val sourceName: String, val file: File)
