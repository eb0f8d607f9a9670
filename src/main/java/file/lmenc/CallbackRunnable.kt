package file.lmenc

import kotlin.jvm.internal.Ref

class CallbackRunnable(
    private val vault: FileCryptoHandler,
    private val callback: Ref.ObjectRef<(() -> Unit)?>,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> if (!vault.disposed) callback.element?.invoke()
            else -> if (!vault.disposed) callback.element?.invoke()
        }
    }
}
