package app.solrimex

import java.io.IOException

/**
 * A merge failure whose message errorMessage shows to the user as it is.
 */
class MergeException(message: String, kind: Int = 0) : IOException(message)
