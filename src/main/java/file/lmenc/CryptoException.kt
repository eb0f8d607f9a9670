package file.lmenc

import java.io.IOException

/**
 * A file-crypto failure whose message is shown to the user as-is (FileCryptoHandler.errorMessage).
 * An IOException, so LmencFileCodec catches it ahead of its IOException handler and rethrows it.
 */
class CryptoException(message: String) : IOException(message)
