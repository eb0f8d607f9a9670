package app.solrimex

import java.io.IOException

/**
 * A split or preview failure whose message errorMessage shows to the user as it is.
 */
class PdfException(message: String, kind: Int = 0) : IOException(message)
