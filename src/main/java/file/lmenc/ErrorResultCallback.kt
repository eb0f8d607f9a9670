/*
 * Picks the code when the reply is sent, so a failure caused by a cancel reports cancelled rather
 * than crypto_failed. The text always comes from errorMessage.
 */
package file.lmenc

import io.flutter.plugin.common.MethodChannel

/**
 * Error reply of a file-crypto job that produced nothing: "cancelled" once a cancel was requested,
 * else "crypto_failed", with the handler's message for the error.
 */
class ErrorResultCallback(
    private val result: MethodChannel.Result,
    private val handler: FileCryptoHandler,
    private val error: Exception,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        val code = if (handler.cancelRequested.get()) "cancelled" else "crypto_failed"
        result.error(code, handler.errorMessage(error), null)
    }
}
