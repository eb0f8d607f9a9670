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
 * Each type pairs one picker of MainActivity with its own executor and a different TaskRunnable
 * code.
 */
class SessionCloseCallback(val activity: MainActivity, val type: Int) : ((Boolean) -> Unit) -> Unit {
    override
    /**
     * complete gets false right away when the picker is absent or busy. Otherwise it is passed to
     * TaskRunnable to be reported from there.
     */
    fun invoke(complete: (Boolean) -> Unit): Unit = with(activity) {
        when (type) {
            0 -> {
                val picker = multiFilePicker
                // Refuses while an operation runs or a pick or save is pending, so a new request
                // does not start on top of that picker's state.
                if (picker == null || picker.operationRunning.get() ||
                    picker.pendingPicker != null || picker.pendingSave != null
                ) {
                    complete(false)
                } else {
                    picker.executor.execute(TaskRunnable(0, picker, complete))
                }
            }
            1 -> {
                val picker = documentPicker
                if (picker == null || picker.busy.get() || picker.pendingResult != null) {
                    complete(false)
                } else {
                    ExtractionHandler.executor.execute(TaskRunnable(2, picker, complete))
                }
            }
            2 -> {
                val picker = imagePicker
                if (picker == null || picker.busy.get() || picker.pendingResult != null) {
                    complete(false)
                } else {
                    FileConversionPlugin.worker.execute(TaskRunnable(5, picker, complete))
                }
            }
            3 -> {
                val saver = mediaPicker
                if (saver == null || saver.busy.get() || saver.pendingResult != null) {
                    complete(false)
                } else {
                    PdfMergeHandler.executor.execute(TaskRunnable(20, saver, complete))
                }
            }
            4 -> {
                val worker = filePicker
                if (worker == null || worker.busy.get() || worker.pendingResult != null) {
                    complete(false)
                } else {
                    SolriMexPlugin.executor.execute(TaskRunnable(22, worker, complete))
                }
            }
            5 -> {
                val saver = documentSaver
                // This branch also waits while a deleteTask is pending.
                if (saver == null || saver.busy.get() || saver.pendingPick != null ||
                    saver.deletion != null
                ) {
                    complete(false)
                } else {
                    ImageCompressionPlugin.executor.execute(TaskRunnable(15, saver, complete))
                }
            }
            6 -> {
                val converter = imageSelector
                if (converter == null || converter.busy.get() || converter.pendingPicker != null) {
                    complete(false)
                } else {
                    ConversionPlugin.EXECUTOR.execute(TaskRunnable(8, converter, complete))
                }
            }
            else -> {
                val selector = mediaSaver
                if (selector == null || selector.busy.get() || selector.pendingResult != null) {
                    complete(false)
                } else {
                    FileCryptoHandler.executor.execute(TaskRunnable(6, selector, complete))
                }
            }
        }
        // Explicit Unit keeps the with block's value matching the declared return type.
        Unit
    }
}
