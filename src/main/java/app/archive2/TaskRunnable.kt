/*
 * Dispatches posted work by an integer code. Each branch casts target and argument to the types
 * that code expects, then forwards a call, answers a channel result, resets a handler's task
 * state, or moves a worker between pool sets. Seven reset branches share one pattern: they clear
 * fields inside a try block and post the outcome as a Boolean to BooleanResultNotifier on the
 * activity's UI thread, tagged with a number from 0 to 6. Result-answering branches reply only
 * while the handler's disposed or cancelled flag is clear. A kind paired with the wrong target or
 * argument fails at the cast.
 */
package app.archive2

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.DispatchQueue
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpResult
import androidx.window.embedding.ExtensionEmbeddingBackend
import androidx.window.layout.WindowLayoutInfo
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend
import app.convert.FileConversionPlugin
import app.encoding.ConversionPlugin
import app.encoding.TaskRunner as ConversionTask
import app.maintenance.AppMaintenanceBridge
import app.solrimex.PdfMergeHandler
import app.solrimex.SolriMexPlugin
import app.task.ImageCompressionPlugin
import app.tasks.TaskRunner
import app.tasks.TaskState
import app.tasks.Worker
import app.tasks.WorkerTask
import app.workers.WorkerPool
import file.lmenc.FileCryptoHandler
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import java.util.ArrayList
import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * Runs one of several queued actions, selected by [kind], on [target] with [argument].
 */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    /**
     * The function-type casts are unchecked against parameter types, so a callback of the wrong
     * shape fails only when it is invoked, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kinds 0 through 26 have branches; every other value, negative ones included, falls to
        // the JavaScript channel branch.
        when (kind) {
            // Wraps the function in a TaskRunner with code 2 and posts it to the archive handler's
            // activity. runOnUiThread runs it at once if the caller is already on the UI thread.
            0 -> (target as ArchiveToolsHandler).activity.runOnUiThread(
                TaskRunner(argument as Function1<*, *>, 2),
            )

            1 -> {
                val handler = target as ExtractionHandler
                val event = argument
                // A cancelled task neither records nor emits the event. Otherwise the event is
                // stored as pendingEvent first, so it is kept even when eventSink is null and
                // nothing is emitted.
                if (!handler.taskCancelled.get()) {
                    handler.pendingEvent = event
                    handler.eventSink?.success(event)
                }
            }

            2 -> {
                val handler = target as ExtractionHandler
                val callback = argument as (Boolean) -> Unit
                // cleared stays false if any assignment throws; fields set before the failure
                // remain changed.
                var cleared = false
                try {
                    handler.pendingEvent = null
                    handler.taskId = ""
                    handler.conflictId = ""
                    handler.conflictChoices.clear()
                    cleared = true
                } catch (e: Exception) {
                    // a failed reset is reported to the callback as false
                }
                // The notifier is posted whether or not the reset succeeded; code 0 marks this
                // handler's reset.
                handler.activity.runOnUiThread(BooleanResultNotifier(callback, cleared, 0))
            }

            3 -> {
                val handler = target as ExtractionHandler
                val result = argument as MethodChannel.Result
                // A disposed handler sends no error, so the result is left unanswered.
                if (!handler.disposed) {
                    result.error(
                        "directory_unavailable",
                        "\u76ee\u5f55\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u8f93\u51fa\u4f4d\u7f6e",
                        null,
                    )
                }
            }

            4 -> {
                val plugin = target as SolriMexPlugin
                // The action is read from the ref's element only when this runs, so the last value
                // stored there is the one invoked; a null element does nothing.
                val pendingAction = argument as Ref.ObjectRef<*>
                // A cancelled plugin skips the action entirely.
                if (!plugin.cancelled) {
                    (pendingAction.element as Function0<*>?)?.invoke()
                }
            }

            5 -> {
                val plugin = target as FileConversionPlugin
                val callback = argument as (Boolean) -> Unit
                var cleared = false
                try {
                    plugin.source = null
                    plugin.sourceToken = ""
                    plugin.pendingEvent = null
                    plugin.currentTaskId = ""
                    cleared = true
                } catch (e: Exception) {
                    // a failed reset is reported to the callback as false
                }
                // Code 1 marks the conversion plugin's reset; the callback still gets false if a
                // field assignment threw.
                plugin.activity.runOnUiThread(BooleanResultNotifier(callback, cleared, 1))
            }

            6 -> {
                val plugin = target as FileCryptoHandler
                val callback = argument as (Boolean) -> Unit
                var cleared = false
                try {
                    // Both collections are cleared before the scalar fields, so a throw from clear
                    // leaves pendingEvent and taskId unchanged and reports false.
                    plugin.sources.clear()
                    plugin.encryptedFiles.clear()
                    plugin.pendingEvent = null
                    plugin.taskId = ""
                    cleared = true
                } catch (e: Exception) {
                    // a failed reset is reported to the callback as false
                }
                plugin.activity.runOnUiThread(BooleanResultNotifier(callback, cleared, 2))
            }

            7 -> {
                val handler = target as PdfMergeHandler
                val pendingAction = argument as Ref.ObjectRef<*>
                // Same guarded invoke as kind 4, gated here by the merge handler's cancelled flag.
                if (!handler.cancelled) {
                    (pendingAction.element as Function0<*>?)?.invoke()
                }
            }

            8 -> {
                val handler = target as ConversionPlugin
                val callback = argument as (Boolean) -> Unit
                var cleared = false
                try {
                    handler.sourceFile = null
                    handler.savedOutput = null
                    handler.lastEvent = null
                    handler.taskId = ""
                    cleared = true
                } catch (e: Exception) {
                    // a failed reset is reported to the callback as false
                }
                // Code 3 marks this handler's reset to the notifier.
                handler.activity.runOnUiThread(BooleanResultNotifier(callback, cleared, 3))
            }

            // Kinds 9 through 14 only forward target and argument to a static method of the cast
            // class and add no checks of their own.
            9 -> ResourcesCompat.FontCallback.a(
                target as ResourcesCompat.FontCallback,
                argument as Typeface?,
            )

            10 -> DispatchQueue.a(target as DispatchQueue, argument as Runnable)
            11 -> ProfileInstallerInitializer.a(
                target as ProfileInstallerInitializer,
                argument as Context,
            )

            12 -> WebViewCompat.d(
                target as WebViewCompat.WebViewStartUpCallback,
                argument as WebViewStartUpResult,
            )

            13 -> ExtensionEmbeddingBackend.SplitListenerWrapper.a(
                target as ExtensionEmbeddingBackend.SplitListenerWrapper,
                argument as ArrayList<*>,
            )

            14 -> SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a(
                target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper,
                argument as WindowLayoutInfo,
            )

            15 -> {
                val plugin = target as ImageCompressionPlugin
                val callback = argument as (Boolean) -> Unit
                var cleared = false
                try {
                    plugin.images.clear()
                    plugin.outputsBySourceId.clear()
                    plugin.pendingEvent = null
                    plugin.activeTaskId = ""
                    cleared = true
                } catch (e: Exception) {
                    // a failed reset is reported to the callback as false
                }
                // Code 4 marks this plugin's reset; images and outputsBySourceId are emptied
                // before the event and task id are cleared.
                plugin.activity.runOnUiThread(BooleanResultNotifier(callback, cleared, 4))
            }

            16 -> {
                val plugin = target as ConversionPlugin
                val result = argument as MethodChannel.Result
                // Success is reported only while the plugin is not disposed.
                if (!plugin.disposed) {
                    // The reply carries no value; the Dart caller receives null.
                    result.success(null)
                }
            }

            // The plugin is only cast to check the target type and is not used; the task runs
            // synchronously on the current thread.
            17 -> (target as ConversionPlugin).let { (argument as ConversionTask).invoke() }

            18 -> {
                val handler = target as AppMaintenanceBridge
                val result = argument as MethodChannel.Result
                // A cancelled bridge leaves the result unanswered, so no error reaches the caller.
                if (!handler.cancelled) {
                    result.error("cache_failed", "\u7f13\u5b58\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5", null)
                }
            }

            19 -> {
                val plugin = target as PdfMergeHandler
                val result = argument as MethodChannel.Result
                // As with kind 16, success is sent only while the merge handler is not cancelled.
                if (!plugin.cancelled) {
                    result.success(null)
                }
            }

            20 -> {
                val plugin = target as PdfMergeHandler
                val callback = argument as (Boolean) -> Unit
                var cleared = false
                try {
                    // entries is cleared first; if that throws, pendingEvent and currentTaskId
                    // keep their old values and false is reported.
                    plugin.entries.clear()
                    plugin.pendingEvent = null
                    plugin.currentTaskId = ""
                    cleared = true
                } catch (e: Exception) {
                    // a failed reset is reported to the callback as false
                }
                // Code 5 marks the merge handler's reset.
                plugin.activity.runOnUiThread(BooleanResultNotifier(callback, cleared, 5))
            }

            21 -> {
                val plugin = target as SolriMexPlugin
                val result = argument as MethodChannel.Result
                // A cancelled plugin sends no error and the result stays unanswered.
                if (!plugin.cancelled) {
                    result.error(
                        "preview_failed",
                        "\u5185\u5b58\u4e0d\u8db3\uff0c\u65e0\u6cd5\u751f\u6210\u9884\u89c8",
                        null,
                    )
                }
            }

            22 -> {
                val plugin = target as SolriMexPlugin
                val callback = argument as (Boolean) -> Unit
                var cleared = false
                try {
                    // The renderer is closed before its reference is dropped. If close throws, the
                    // renderer, document, event and task id all stay set and the callback receives
                    // false.
                    plugin.renderer?.close()
                    plugin.renderer = null
                    plugin.currentDocument = null
                    plugin.pendingEvent = null
                    plugin.currentTaskId = ""
                    cleared = true
                } catch (e: Exception) {
                    // a failed reset is reported to the callback as false
                }
                // Code 6 marks this plugin's reset, the last of the seven notifier codes.
                plugin.activity.runOnUiThread(BooleanResultNotifier(callback, cleared, 6))
            }

            // Kinds 23 and 24 forward a violation to static FragmentStrictMode methods, one paired
            // with a policy and one with a string.
            23 -> FragmentStrictMode.b(
                target as FragmentStrictMode.Policy,
                argument as Violation,
            )

            24 -> FragmentStrictMode.a(target as String, argument as Violation)

            25 -> {
                val worker = target as Worker
                val task = argument as WorkerTask
                // The action runs synchronously before the worker records the task, so
                // onTaskAssigned sees the task only after the action has finished; an exception
                // from the action skips both later steps.
                task.action.run()
                worker.currentTask = task
                worker.onTaskAssigned.run()
            }

            26 -> {
                val pool = target as WorkerPool
                val worker = argument as Worker
                // All set changes and dispatches happen under the pool's monitor, so other code
                // locking the pool sees the move from busy to idle as one step.
                synchronized(pool) {
                    // The snapshot is taken before this worker is added, so unless the worker was
                    // already idle, the loop below does not dispatch it a second time.
                    val snapshot = HashSet(pool.idleWorkers)
                    pool.busyWorkers.remove(worker)
                    pool.idleWorkers.add(worker)
                    // A missing owner or an inactive state counts as finished. Only the index
                    // entry is removed; the worker keeps its currentTask reference.
                    val owner = worker.currentTask?.owner
                    if (owner == null || !(owner.value as TaskState).isActive()) {
                        // drop the index entry of a task that is no longer active
                        if (worker.currentTask?.id() != null) {
                            pool.taskIndex.remove(worker.currentTask?.id())
                        }
                    }
                    // The freed worker is dispatched first, then each previously idle worker in
                    // the snapshot's iteration order, which a HashSet does not define.
                    pool.dispatch(worker)
                    for (idle in snapshot) {
                        pool.dispatch(idle)
                    }
                }
            }

            else -> {
                // Replies to the channel message go to this callback, which ignores them.
                val callback: (Result<Unit>) -> Unit = {}
                // The channel must still be registered in the pigeon instance manager; otherwise a
                // missing-instance error goes to the callback and nothing is sent.
                val channel = target as JavaScriptChannel
                val api = channel.api
                val message = argument as String
                val registrar = api.pigeonRegistrar
                if (!registrar.instanceManager.containsInstance(channel)) {
                    callback(Result.failure(AndroidWebKitError(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        "",
                    )))
                } else {
                    val codec = registrar.codec
                    // A new BasicMessageChannel is built for every message on the postMessage
                    // channel name, and the payload is a two-element list of the channel instance
                    // and the message text.
                    BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                    )
                        .send(listOf(channel, message)) {
                            // A reply list with more than one element is read as error code,
                            // message and details; any other reply, null included, counts as
                            // success.
                            if (it is List<*> && it.size > 1) callback(Result.failure(AndroidWebKitError(it[0] as String, it[1] as String, it[2] as String?)))
                            else callback(Result.success(Unit))
                        }
                }
            }
        }
    }
}
