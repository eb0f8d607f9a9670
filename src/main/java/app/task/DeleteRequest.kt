/*
 * Mutable state for one deletion run over a fixed list of DeletableItem values, together with the
 * MethodChannel.Result it was created with. index walks values in order. ResultRunnable advances
 * it by one on a system delete, or jumps it to values.size on cancellation after adding a message
 * for each skipped item to retained.
 */
package app.task

import io.flutter.plugin.common.MethodChannel

/**
 * 删除流程状态：待删项、已删/保留结果与游标
 */
public class DeleteRequest(
    public val values: List<DeletableItem>,
    public val result: MethodChannel.Result
) {
    // 已删除的项
    public val deleted: MutableList<String> = mutableListOf()

    // 保留项：{名称：原因}
    public val retained: MutableList<String> = mutableListOf()

    // 顺序游标
    public var index: Int = 0

    // 是否走系统删除
    public var systemDeletes: Boolean = false

    // 是否已授权
    public var authorizedOnce: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeleteRequest) return false
        if (values != other.values) return false
        if (result != other.result) return false
        if (deleted != other.deleted) return false
        if (retained != other.retained) return false
        if (index != other.index) return false
        if (systemDeletes != other.systemDeletes) return false
        if (authorizedOnce != other.authorizedOnce) return false
        return true
    }

    /**
     * Includes deleted, retained, index and both flags, so the hash and equality change as the run
     * progresses.
     */
    override fun hashCode(): Int {
        var hash = values.hashCode()
        hash = 31 * hash + result.hashCode()
        hash = 31 * hash + deleted.hashCode()
        hash = 31 * hash + retained.hashCode()
        hash = 31 * hash + index.hashCode()
        hash = 31 * hash + systemDeletes.hashCode()
        hash = 31 * hash + authorizedOnce.hashCode()
        return hash
    }

    /**
     * Lists every field, including the full values list.
     */
    override fun toString(): String {
        return "DeleteRequest(values=$values, result=$result, deleted=$deleted, retained=$retained, index=$index, systemDeletes=$systemDeletes, authorizedOnce=$authorizedOnce)"
    }
}
