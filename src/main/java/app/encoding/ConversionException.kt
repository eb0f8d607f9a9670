/*
 * An IOException subtype whose message errorMessage passes to the user as written.
 */
package app.encoding

import java.io.IOException

class ConversionException(message: String) : IOException(message)
