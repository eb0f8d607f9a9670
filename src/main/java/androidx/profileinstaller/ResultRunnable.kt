/*
 * Holds one deferred result and dispatches it when run. The public constructor wraps a
 * DeviceProfileWriter outcome as type 0. The internal constructor wraps a deletion authorization
 * result, with its DeleteRequest and ImageCompressionPlugin, as type 1. run() picks its branch
 * from type and casts target and payload back to the types that constructor stored, so type and
 * those fields must stay consistent.
 */
package androidx.profileinstaller

import android.app.Activity
import app.task.DeleteRequest
import app.task.ImageCompressionPlugin

public class ResultRunnable : Runnable {

    /**
     * Set only by the constructors: 0 for writer forwarding, 1 for deletion results.
     */
    public val type: Int
    public val code: Int
    public val target: Any
    public val payload: Any?

    public constructor(writer: DeviceProfileWriter, code: Int, result: Any?) {
        type = 0
        target = writer
        this.code = code
        this.payload = result
    }

    internal constructor(resultCode: Int, request: DeleteRequest, plugin: ImageCompressionPlugin) {
        type = 1
        code = resultCode
        target = request
        payload = plugin
    }

    override fun run() {
        when (type) {
            1 -> {
                // 授权结果：非 -1 时剩余项全部保留；否则推进系统删除或记为已授权
                val request = target as DeleteRequest
                val plugin = payload as ImageCompressionPlugin
                if (code != Activity.RESULT_OK) {
                    // drop returns the items from the cursor onward. For example, 5 values with
                    // index 2 gives items 2 to 4, and an index at or past the end gives an empty
                    // list.
                    val remainingItems = request.values.drop(request.index)
                    for (item in remainingItems) {
                        val msg = item.source.name + "：已取消删除授权，原图保留"
                        request.retained.add(msg)
                    }
                    // Moving the cursor to the end leaves no pending items when runDeletion runs.
                    request.index = request.values.size
                } else if (request.systemDeletes) {
                    // Requires index below values.size, or values[index] throws.
                    plugin.forgetOutput(request, request.values[request.index])
                    request.index++
                } else {
                    request.authorizedOnce = true
                }
                // Reached in all three cases, after the cursor and flags are updated.
                plugin.runDeletion(request)
            }
            else -> {
                // 转发写入结果
                // Writer, code and result are passed on unchanged.
                DeviceProfileWriter.a(target as DeviceProfileWriter, code, payload)
            }
        }
    }
}
