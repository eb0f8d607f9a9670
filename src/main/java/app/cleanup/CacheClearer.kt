package app.cleanup

import file.lmenc.FileCryptoHandler

/**
 * The file-crypto "clear" job, run through FileCryptoHandler.enqueueTask: forgets the picked files
 * and the verified outputs and wipes the work directory. The reply value is null.
 */
class CacheClearer(
    private val handler: FileCryptoHandler,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        handler.sources.clear()
        handler.encryptedFiles.clear()
        handler.workDirectory.deleteRecursively()
        return null
    }
}
