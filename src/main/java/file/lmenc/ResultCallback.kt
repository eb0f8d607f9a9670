package file.lmenc

import kotlin.jvm.internal.Ref

class ResultCallback(
    private val vault: FileCryptoHandler,
    private val name: String,
    private val nameRef: Ref.ObjectRef<String>,
    private val index: Int,
    private val items: List<*>
) : (Long, Long) -> Unit {
    override fun invoke(current: Long, total: Long) {
        val currentName = nameRef.element
        vault.postProgress(current, total, index, items.size, name, currentName)
    }
}
