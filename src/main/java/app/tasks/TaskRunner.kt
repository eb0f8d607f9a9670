/*
 * Runs one of many small jobs chosen by an integer code, casting target to the type that code
 * expects. A code paired with the wrong target throws ClassCastException at run time. Several
 * codes only forward to library methods. The others launch the main screen from the splash, clear
 * the extraction cache, drain a serial queue or a task list, or release webview instances whose
 * weak references were cleared. The serial-queue branch reschedules itself while work remains, and
 * the default branch reposts the manager's release runnable on its handler.
 */
package app.tasks

import android.content.Intent
import androidx.core.util.Consumer
import androidx.webkit.WebViewCompat
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.area.WindowAreaPresentationSessionCallback
import androidx.window.area.WindowAreaSessionCallback
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0
import app.archive2.ExtractionHandler
import com.byazt.no.AppUtils
import com.byazt.no.UpdateConfig
import com.telvator.lmatgf.MainActivity
import com.telvator.lmatgf.SplashActivity
import io.flutter.embedding.engine.dart.DartMessenger.SerialTaskQueue
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManager
import java.lang.ref.WeakReference
import queue.TaskQueue

class TaskRunner(val target: Any, val type: Int): Runnable {
    override
    fun run() {
        when (type) {
            0 -> AppUtils.process(target as UpdateConfig)
            1 -> {
                val activity = target as SplashActivity
                // A splash that is already finishing does not start MainActivity again.
                if (!activity.isFinishing) {
                    val intent = Intent(activity, MainActivity::class.java)
                    // Forward the launch extras to the main screen
                    activity.intent?.extras?.let { intent.putExtras(it) }
                    activity.startActivity(intent)
                    // Zero for both animations removes the transition, and finish then takes the
                    // splash off the back stack.
                    activity.overridePendingTransition(0, 0)
                    activity.finish()
                }
            }
            2 -> (target as (Boolean) -> Unit)(true)
            // Removes the extraction folder in the cache dir with its contents; the boolean result
            // is ignored.
            3 -> java.io.File((target as ExtractionHandler).activity.cacheDir, "extraction").deleteRecursively()
            4 -> (target as SerialTaskQueue).let { queue ->
                if (queue.isRunning.compareAndSet(false, true)) {
                    try {
                        // One task runs per pass. finally clears isRunning even if the task
                        // throws, and submits a new runner when tasks remain, so items run one at
                        // a time in poll order.
                        queue.queue.poll()?.run()
                    } finally {
                        queue.isRunning.set(false)
                        if (!queue.queue.isEmpty()) queue.executor.execute(TaskRunner(queue, 4))
                    }
                }
            }
            5 -> WebViewCompat.a(target as WebViewCompat.WebViewStartUpCallback)
            6 -> WindowAreaControllerImpl.b(target as WindowAreaPresentationSessionCallback)
            7 -> WindowAreaControllerImpl.a(target as WindowAreaSessionCallback)
            8 -> WindowAreaControllerImpl.RearDisplaySessionConsumer.b(target as WindowAreaControllerImpl.RearDisplaySessionConsumer)
            9 -> ExtensionWindowBackendApi0.a(target as Consumer<*>)
            10 -> (target as FlutterLoader).let { loader ->
                loader.flutterJNI.prefetchDefaultFontManager()
            }
            11 -> {
                val queue = target as TaskQueue
                // Run queued tasks in order until the queue is empty or blocked
                while (queue.tasks.isNotEmpty() && queue.blocker == null) {
                    // The head task runs before it is removed, so it stays at index 0 while
                    // running; a blocker set during the run stops the loop at the next check.
                    queue.tasks[0].runnable.run()
                    queue.tasks.removeAt(0)
                }
            }
            12 -> (target as PlatformViewsController).finishFrame(false)
            else -> {
                val manager = target as AndroidWebkitLibraryPigeonInstanceManager
                if (!manager.hasFinalizationListenerStopped) {
                    // Drop instances whose weak references were cleared and tell Dart to release them
                    var entry: WeakReference<Any>? = manager.referenceQueue.poll() as WeakReference<Any>?
                    while (entry != null) {
                        // References not present in weakReferencesToIdentifiers give null and are
                        // skipped, so an entry already removed sends no message.
                        val id = manager.weakReferencesToIdentifiers.remove(entry)
                        if (id != null) {
                            // Both maps drop the id, so no weak or strong entry remains for the
                            // collected object.
                            manager.weakInstances.remove(id)
                            manager.strongInstances.remove(id)
                            // The listener sends removeStrongReference(id) to Dart.
                            manager.finalizationListener.onFinalize(id)
                        }
                        entry = manager.referenceQueue.poll() as WeakReference<Any>?
                    }
                    // This is reached only while the listener has not stopped. Once it has, nothing
                    // is polled and nothing is posted.
                    manager.handler.postDelayed(manager.releaseAllFinalizedInstancesRunnable, manager.clearFinalizedWeakReferencesInterval)
                }
            }
        }
    }
}
