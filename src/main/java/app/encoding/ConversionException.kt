package app.encoding

import java.io.IOException

/**
 * Its message is shown to the user as-is by errorMessage.
 */
class ConversionException(message: String) : IOException(message) {
    // OriginalDeleter passes a second argument, which is ignored.
    constructor(message: String, flags: Int) : this(message)
}
