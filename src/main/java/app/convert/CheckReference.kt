/*
 * Wraps a plugin's check method as a no-argument function, so a caller can run the check without
 * knowing which plugin type it has. Each constructor takes one plugin type and fixes a kind code
 * for it. invoke switches on that code, casts the stored receiver back to the plugin type and
 * calls its check method.
 */
package app.convert

import app.encoding.ConversionPlugin
import app.task.ImageCompressionPlugin
import file.lmenc.FileCryptoHandler

// 绑定到各插件 check() 的无参函数引用，由 kind 决定接收者类型。
class CheckReference(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int,
) : () -> Unit {
    constructor(plugin: FileConversionPlugin) : this(0, plugin, FileConversionPlugin::class.java, "check", "check()V", 0, 0)
    constructor(plugin: FileCryptoHandler) : this(0, plugin, FileCryptoHandler::class.java, "check", "check()V", 0, 3)
    internal constructor(plugin: ImageCompressionPlugin) : this(0, plugin, ImageCompressionPlugin::class.java, "check", "check()V", 0, 8)

    /**
     * The constructors set kind to 0, 3 or 8, and 8 falls into the else branch; a kind that does
     * not match the receiver's class fails with ClassCastException.
     */
    override fun invoke() {
        when (kind) {
            0, 1 -> (receiver as FileConversionPlugin).checkCancelled()
            2, 3 -> (receiver as FileCryptoHandler).check()
            4, 5, 6 -> (receiver as ConversionPlugin).throwIfCancelled()
            else -> (receiver as ImageCompressionPlugin).check()
        }
        // Returns Unit, matching the check()V signature.
    }
}
