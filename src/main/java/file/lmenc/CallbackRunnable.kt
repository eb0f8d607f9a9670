package file.lmenc

import kotlin.jvm.internal.Ref

class CallbackRunnable(
    private val handler: FileCryptoHandler,
    private val callback: Ref.ObjectRef<(() -> Unit)?>,
    private val kind: Int
) : Runnable {
    // The reply as FileCryptoHandler.runProcess holds it: a MapResultCallback, an
    // ErrorResultCallback or an ErrorAction, invoked when the runnable runs.
    @Suppress("UNCHECKED_CAST")
    constructor(handler: FileCryptoHandler, reply: Any?, kind: Int) : this(handler, Ref.ObjectRef<(() -> Unit)?>().apply { element = { (reply as () -> Any?).invoke() } }, kind)

    override fun run() {
        when (kind) {
            0 -> if (!handler.disposed) callback.element?.invoke()
            else -> if (!handler.disposed) callback.element?.invoke()
        }
    }
}
