/*
 * Starts one background job on a MainActivity handler chosen by type, or turns the request down at
 * once. Each branch reads its handler property from the activity and checks that handler's busy
 * flag and pending-request fields. Only then does it submit a TaskRunnable built with that handler
 * and a fixed code to the executor for that handler. Types 0 to 6 each name one handler, and every
 * other value uses fileCryptoHandler.
 */
package app.plugin

import app.archive2.ExtractionHandler
import app.archive2.TaskRunnable
import app.convert.FileConversionPlugin
import file.lmenc.FileCryptoHandler
import app.encoding.ConversionPlugin
import app.task.ImageCompressionPlugin
import app.solrimex.PdfMergeHandler
import app.solrimex.SolriMexPlugin
import com.telvator.lmatgf.MainActivity

/**
 * Each type pairs one handler of MainActivity with its own executor and a different TaskRunnable
 * code.
 */
class SessionCloseCallback(val activity: MainActivity, val type: Int) : ((Boolean) -> Unit) -> Unit {
    override
    /**
     * complete gets false right away when the handler is absent or busy. Otherwise it is passed to
     * TaskRunnable to be reported from there.
     */
    fun invoke(complete: (Boolean) -> Unit): Unit = with(activity) {
        // The TaskRunnable codes for types 0 to 7 are 0, 2, 5, 20, 22, 15, 8 and 6. For example,
        // type 3 submits code 20 with pdfMergeHandler to PdfMergeHandler.executor.
        when (type) {
            0 -> {
                val handler = archiveToolsHandler
                // Refuses while an operation runs or a pick or save is pending, so a new request
                // does not start on top of that handler's state.
                if (handler == null || handler.operationRunning.get() ||
                    handler.pendingPicker != null || handler.pendingSave != null
                ) {
                    complete(false)
                } else {
                    // Type 0 submits to the executor held by the handler instance, while the other
                    // branches use an executor reached through the handler's class name.
                    handler.executor.execute(TaskRunnable(0, handler, complete))
                }
            }
            1 -> {
                val handler = extractionHandler
                // Extraction, conversion, merge, split and crypto handlers share this check of
                // busy plus pendingResult.
                if (handler == null || handler.busy.get() || handler.pendingResult != null) {
                    complete(false)
                } else {
                    ExtractionHandler.executor.execute(TaskRunnable(2, handler, complete))
                }
            }
            2 -> {
                val handler = fileConversionPlugin
                if (handler == null || handler.busy.get() || handler.pendingResult != null) {
                    complete(false)
                } else {
                    FileConversionPlugin.worker.execute(TaskRunnable(5, handler, complete))
                }
            }
            3 -> {
                val handler = pdfMergeHandler
                if (handler == null || handler.busy.get() || handler.pendingResult != null) {
                    complete(false)
                } else {
                    PdfMergeHandler.executor.execute(TaskRunnable(20, handler, complete))
                }
            }
            4 -> {
                val handler = pdfSplitPlugin
                if (handler == null || handler.busy.get() || handler.pendingResult != null) {
                    complete(false)
                } else {
                    SolriMexPlugin.executor.execute(TaskRunnable(22, handler, complete))
                }
            }
            5 -> {
                val handler = imageCompressionPlugin
                // Image compression also refuses while its deletion field is set, alongside a
                // pending pick.
                if (handler == null || handler.busy.get() || handler.pendingPick != null ||
                    handler.deletion != null
                ) {
                    complete(false)
                } else {
                    ImageCompressionPlugin.executor.execute(TaskRunnable(15, handler, complete))
                }
            }
            6 -> {
                val handler = encodingPlugin
                // The encoding plugin is checked only for busy and a pending picker.
                if (handler == null || handler.busy.get() || handler.pendingPicker != null) {
                    complete(false)
                } else {
                    ConversionPlugin.EXECUTOR.execute(TaskRunnable(8, handler, complete))
                }
            }
            else -> {
                // Any type outside 0 to 6, including negative values, reaches this branch.
                val handler = fileCryptoHandler
                if (handler == null || handler.busy.get() || handler.pendingResult != null) {
                    complete(false)
                } else {
                    FileCryptoHandler.executor.execute(TaskRunnable(6, handler, complete))
                }
            }
        }
        // The explicit Unit gives the with block a Unit value, matching the declared return type.
        Unit
    }
}
