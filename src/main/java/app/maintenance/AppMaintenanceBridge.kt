/*
 * Exposes a Flutter method channel that lets the Dart side lock, measure and clear files under
 * fixed subdirectories of the activity's cache directory. beginMaintenance must succeed before
 * clearCache is allowed. It claims the shared CacheFlags.cleaning flag, runs every supplied task
 * with a completion callback, and marks the bridge ready once all tasks report success and
 * busyCheck is false. measureCache and clearCache run on one single-thread executor, count
 * themselves in activeOps and answer on the UI thread. endMaintenance drops the lock.
 */
package app.maintenance

import app.archive2.TaskRunnable
import com.telvator.lmatgf.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class AppMaintenanceBridge(
    private val activity: MainActivity,
    messenger: BinaryMessenger,
    private val busyCheck: () -> Boolean,
    private val tasks: List<((Boolean) -> Unit) -> Unit>
) : MethodChannel.MethodCallHandler {
    /**
     * The executor lives in the companion, so all bridge instances share one thread and measure
     * and clear jobs run one at a time.
     */
    companion object {
        private val executor = Executors.newSingleThreadExecutor()
        /**
         * Tool output folders under cacheDir; their bytes are reported as toolBytes, while
         * libCachedImageData is scanned separately as imageBytes.
         */
        @JvmField val toolDirs = listOf("file-conversion", "image-compression", "encoding-conversion", "pdf-split", "pdf-merge", "extraction", "file-crypto")
    }

    val channel = MethodChannel(messenger, "telvator/app_maintenance")
    /**
     * Counts executor jobs that are queued or running; when the last one ends while cancelled is
     * set, the lock is released.
     */
    val activeOps = AtomicInteger(0)
    @Volatile var cancelled = false
    @Volatile private var maintaining = false
    // 三步锁：检查（beginMaintenance + 所有任务都完成）→ 清理缓存 → endMaintenance 释放
    private var readyToClear = false

    init { channel.setMethodCallHandler(this) }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "beginMaintenance" -> {
                // compareAndSet comes last, so CacheFlags.cleaning is only claimed after the other
                // two checks pass.
                if (maintaining || busyCheck() || !CacheFlags.cleaning.compareAndSet(false, true)) {
                    result.error("tasks_busy", "文件任务尚未结束，请稍后再试", null)
                    return
                }
                maintaining = true
                // The result is answered only when remaining reaches zero. With three tasks where
                // one reports false, the third callback sees ok false, so the lock is released and
                // tasks_busy is returned.
                var remaining = tasks.size
                var ok = true
                // With no tasks, readiness is granted at once.
                if (remaining == 0) { readyToClear = true; result.success(true); return }
                // 每个任务检查完成后回调；全部完成时决定是否允许清理
                fun completed(success: Boolean) {
                    // Once cancelled, callbacks are ignored and the call is not answered from
                    // here.
                    if (cancelled) return
                    ok = ok && success
                    if (--remaining == 0) {
                        // busyCheck is asked again because work may have started while the tasks
                        // were checking.
                        if (ok && !busyCheck()) { readyToClear = true; result.success(true) }
                        else { releaseLock(); result.error("tasks_busy", "临时文件仍在使用，请稍后再试", null) }
                    }
                }
                tasks.forEach { task ->
                    try {
                        // A task that throws synchronously counts as a failed check.
                        task(::completed)
                    } catch (e: Exception) { completed(false) }
                }
            }
            "measureCache" -> {
                val work = { buildUsageReport() }
                activeOps.incrementAndGet()
                executor.execute {
                    try {
                        val report = work()
                        activity.runOnUiThread { result.success(report) }
                    } catch (e: Exception) {
                        // A failed measure still answers, with cache_failed (TaskRunnable kind 18).
                        activity.runOnUiThread(TaskRunnable(18, this, result))
                    } finally {
                        if (activeOps.decrementAndGet() == 0 && cancelled) releaseLock()
                    }
                }
            }
            "clearCache" -> {
                // A bridge that is still waiting on task checks has maintaining set but not
                // readyToClear, so it is refused.
                if (maintaining && readyToClear) {
                    // Deletes only the files found by the scan, leaving folders in place, then
                    // measures again so the report shows whatever could not be deleted.
                    val work = {
                        for (file in scanDirectories(toolDirs).files + scanDirectories(listOf("libCachedImageData")).files) file.delete()
                        buildUsageReport()
                    }
                    activeOps.incrementAndGet()
                    executor.execute {
                        try {
                            val report = work()
                            activity.runOnUiThread { result.success(report) }
                        } catch (e: Exception) {
                            activity.runOnUiThread(TaskRunnable(18, this, result))
                        } finally {
                            if (activeOps.decrementAndGet() == 0 && cancelled) releaseLock()
                        }
                    }
                }
                else result.error("not_locked", "请先完成任务检查", null)
            }
            "endMaintenance" -> { releaseLock(); result.success(null) }
            else -> result.notImplemented()
        }
    }

    /** 释放维护锁与并发标志 */
    fun releaseLock() { readyToClear = false; if (maintaining) { maintaining = false; CacheFlags.cleaning.set(false) } }

    fun buildUsageReport(): Map<String, Any?> {
        val tools = scanDirectories(toolDirs)
        val images = scanDirectories(listOf("libCachedImageData"))
        return mapOf(
            "toolBytes" to tools.bytes,
            "imageBytes" to images.bytes,
            "errors" to tools.errors + images.errors
        )
    }

    /** 扫描指定子目录的简单占用与路径校验。
     * @return 文件列表、总字节与错误计数。 */
    fun scanDirectories(dirs: List<String>): Scan {
        val out = Scan()
        val root = activity.cacheDir.canonicalFile
        for (dir in dirs) {
            // add plus removeFirst makes the deque a FIFO queue, so the tree is walked
            // breadth-first.
            val stack = ArrayDeque<File>()
            stack.add(File(root, dir))
            while (stack.isNotEmpty()) {
                val current = stack.removeFirst()
                try {
                    if (!current.exists()) continue
                    // The root is canonical, so any symlink below it makes the paths differ. The
                    // entry is counted as an error and is neither descended into nor deleted. If
                    // libCachedImageData is a link, its whole tree is skipped with errors equal to
                    // 1.
                    if (current.canonicalPath != current.absolutePath) { out.errors += 1; continue }
                    // listFiles returns null for an unreadable directory, which counts as one
                    // error.
                    if (current.isDirectory) current.listFiles()?.forEach { stack.add(it) } ?: run { out.errors += 1 }
                    else if (current.isFile) { out.files += current; out.bytes += current.length() }
                } catch (e: Exception) { out.errors += 1 }
            }
        }
        return out
    }
}
