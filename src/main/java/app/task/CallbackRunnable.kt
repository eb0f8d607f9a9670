/*
 * Runs a callback held in a shared Ref.ObjectRef, but only while its ImageCompressionPlugin owner
 * is not disposed.
 */
package app.task

import kotlin.jvm.internal.Ref

public class CallbackRunnable : Runnable {
    public val type: Int

    public val owner: ImageCompressionPlugin

    /**
     * The element is read at run time, so a lambda set or cleared after construction is what runs,
     * and a null element runs nothing.
     */
    public val callback: Ref.ObjectRef<(() -> Any?)?>

    public constructor(owner: ImageCompressionPlugin, callback: Ref.ObjectRef<(() -> Any?)?>, type: Int) {
        this.type = type
        this.owner = owner
        this.callback = callback
    }

    override fun run() {
        // 宿主未释放时才执行回调
        when (this.type == 0) {
            true -> {
                if (!this.owner.disposed) {
                    this.callback.element?.invoke()
                }
            }
            else -> {
                if (!this.owner.disposed) {
                    this.callback.element?.invoke()
                }
            }
        }
    }
}
