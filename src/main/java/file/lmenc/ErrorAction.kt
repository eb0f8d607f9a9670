/*
 * Sends one fixed code and message for every kind, so all jobs share a single out-of-memory reply.
 */
package file.lmenc

import io.flutter.plugin.common.MethodChannel

/**
 * Error reply when a job ran out of memory. Kind 0 is file crypto (FileCryptoHandler.runProcess),
 * 2 image compression and 3 PDF merge (ActivityResultTask); all answer the same way.
 */
class ErrorAction(
    private val result: MethodChannel.Result,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        result.error("out_of_memory", "内存不足，请减少文件后重试", null)
    }
}
