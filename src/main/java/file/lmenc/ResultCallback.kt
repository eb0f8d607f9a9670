package file.lmenc

import kotlin.jvm.internal.Ref

class ProgressReporter(
    private val vault: FileCryptoHandler,
    private val name: String,
    private val nameRef: () -> String,
    private val index: Int,
    private val items: List<*>
) : (Long, Long) -> Unit {
    override fun invoke(current: Long, total: Long) {
        val currentName = nameRef()
        vault.postProgress(current, total, index, items.size, name, currentName)
    }
}
