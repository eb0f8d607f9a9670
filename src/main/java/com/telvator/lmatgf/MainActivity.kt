package com.telvator.lmatgf

import app.archive.AndroidHelpers
import app.archive2.ActivityResultTask
import app.archive2.ArchiveToolsHandler
import app.archive2.ExtractionHandler
import app.archive2.PendingTask
import app.convert.FileConversionPlugin
import app.convert.ImportTask
import app.maintenance.AppMaintenanceBridge
import app.solrimex.PdfMergeHandler
import app.solrimex.SolriMexPlugin
import app.plugin.DownloadCompleteReceiver
import app.plugin.PluginCallHandler
import app.plugin.SessionCloseCallback
import app.task.ImageCompressionPlugin
import app.encoding.ConversionPlugin
import app.encoding.ImportTextTask
import file.lmenc.FileAdder
import file.lmenc.FileCryptoHandler
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin
import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import java.io.File
import java.util.Locale

/**
 * Flutter host activity. It owns one native handler per feature and routes each activity result,
 * by request code, to the handler that launched that picker.
 */
class MainActivity : FlutterActivity() {
    var taskRunner: AppMaintenanceBridge? = null
    var documentPicker: ExtractionHandler? = null
    var multiFilePicker: ArchiveToolsHandler? = null
    var imageSelector: ConversionPlugin? = null
    var imagePicker: FileConversionPlugin? = null
    var documentSaver: ImageCompressionPlugin? = null
    var filePicker: SolriMexPlugin? = null
    var mediaSaver: FileCryptoHandler? = null
    var mediaPicker: PdfMergeHandler? = null
    var downloadId: Long = -1
    var downloadedApkFile: File? = null
    var downloadReceiver: DownloadCompleteReceiver? = null
    var pluginsRegistered = false

    fun updateAppTitle() {
        // A blank or whitespace-only resource falls back to the built-in name.
        val appTitle = getString(R.string.app_name).trim().ifEmpty { "示例工具箱" }

        title = appTitle
        // Also sets the label shown in the recent-apps list.
        setTaskDescription(ActivityManager.TaskDescription(appTitle))
    }

    /**
     * Returns false when the URL has no scheme, is not http or https, or external storage gives no
     * directory. Returns true once the request is queued.
     */
    fun startDownload(url: String): Boolean {
        val uri = Uri.parse(url)
        // Lowercased with Locale.ROOT so "HTTPS" is accepted whatever the device locale.
        val scheme = uri.scheme?.lowercase(Locale.ROOT)?:return false
        if (scheme != "http" && scheme != "https") {
            return false
        }

        val downloadDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?:return false
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs()
        }

        // The timestamp gives each download its own file, so an older file is never reused.
        val apkFile = File(downloadDirectory, "lmatgf_update_${System.currentTimeMillis()}.apk")
        downloadedApkFile = apkFile

        val request = DownloadManager.Request(uri.buildUpon().scheme(scheme).build())
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(apkFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager=getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Only the most recent request id is kept. An earlier one is overwritten.
        downloadId = downloadManager.enqueue(request)

        // One receiver serves every download started by this activity. It is unregistered in
        // onDestroy.
        if (downloadReceiver == null) {
            downloadReceiver = DownloadCompleteReceiver(this)
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // From API 33 the receiver is registered through AndroidHelpers rather than the plain
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AndroidHelpers.registerPrivateReceiver(this, downloadReceiver!!, filter)
            } else {
                registerReceiver(downloadReceiver, filter)
            }
        }
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()

        return true
    }

    /** The maintenance bridge's busy check: a handler is working or waits on a picker, save or delete. */
    fun anyHandlerBusy(): Boolean =
        multiFilePicker?.let { it.operationRunning.get() || it.pendingPicker != null || it.pendingSave != null } == true ||
            documentPicker?.let { it.busy.get() || it.pendingResult != null } == true ||
            imagePicker?.let { it.busy.get() || it.pendingResult != null } == true ||
            mediaPicker?.let { it.busy.get() || it.pendingResult != null } == true ||
            filePicker?.let { it.busy.get() || it.pendingResult != null } == true ||
            documentSaver?.let { it.busy.get() || it.pendingPick != null || it.deletion != null } == true ||
            imageSelector?.let { it.busy.get() || it.pendingPicker != null } == true ||
            mediaSaver?.let { it.busy.get() || it.pendingResult != null } == true

    /**
     * The title is applied now, after the next frame, and again at 500 ms and 1500 ms. This puts
     * it back if something set a different title in between. Repeats do no harm because
     * updateAppTitle always writes the same value.
     */
    fun scheduleTitleRefresh() {
        updateAppTitle()
        window.decorView.post {
            updateAppTitle()
        }
        window.decorView.postDelayed({
            updateAppTitle()
        }, 500L)
        window.decorView.postDelayed({
            updateAppTitle()
        }, 1500L)
    }

    /**
     * pluginsRegistered stops a second call on this activity from attaching the same plugins
     * twice.
     */
    fun registerConsentPlugins(flutterEngine: FlutterEngine) {
        if (pluginsRegistered) {
            return
        }

        registerPlugin(flutterEngine, M0.d())
        registerPlugin(flutterEngine, T0.a_2())
        registerPlugin(flutterEngine, U0.a_2())
        registerPlugin(flutterEngine, UmengCommonSdkPlugin())
        pluginsRegistered = true
    }

    /**
     * The base plugins always attach. The consent plugins attach only when stored consent is
     * present. Each handler is disposed before being replaced, so a repeated engine setup never
     * leaves two handlers alive.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        registerPlugin(flutterEngine, JniPlugin())
        registerPlugin(flutterEngine, JniFlutterPlugin())
        registerPlugin(flutterEngine, o2.K())
        registerPlugin(flutterEngine, e1.m_2())
        registerPlugin(flutterEngine, WebViewFlutterPlugin())
        // A missing key counts as no consent.
        val preferences = getSharedPreferences(
            "FlutterSharedPreferences",
            MODE_PRIVATE
        )
        // Plugins that collect data are only attached once the user has accepted the privacy terms
        if (preferences.getBoolean("flutter.privacy_consent_agreed", false)) {
            registerConsentPlugins(flutterEngine)
        }
        scheduleTitleRefresh()

        multiFilePicker?.dispose()
        multiFilePicker = ArchiveToolsHandler(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        documentPicker?.dispose()
        documentPicker = ExtractionHandler(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        imagePicker?.release()
        imagePicker = FileConversionPlugin(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        mediaPicker?.cancel()
        mediaPicker = PdfMergeHandler(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        filePicker?.dispose()
        filePicker = SolriMexPlugin(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        documentSaver?.dispose()
        documentSaver = ImageCompressionPlugin(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        imageSelector?.dispose()
        imageSelector = ConversionPlugin(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        mediaSaver?.dispose()
        mediaSaver=FileCryptoHandler(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        // The old bridge is marked closed and loses its channel handler before the new bridge is
        // built.
        taskRunner?.let { bridge ->
            bridge.cancelled = true
            bridge.channel.setMethodCallHandler(null)
            // Release immediately only when no call is still running
            if (bridge.activeOps.get() == 0) {
                bridge.releaseLock()
            }
        }
        // Each close callback reads the activity field when it runs, so it disposes whichever
        // instance is current at that moment.
        taskRunner = AppMaintenanceBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
            ::anyHandlerBusy,
            (0..7).map { type -> SessionCloseCallback(this, type) }
        )

        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "fanhua/app_control"
        )

        // The app control channel is answered by PluginCallHandler with access to the engine.
        channel.setMethodCallHandler(
            PluginCallHandler(
                this,
                flutterEngine
            )
        )
    }

    /**
     * Each handler owns a pair of request codes. A branch that matches always returns, even with
     * no pending callback, so its result never reaches super. The pending callback is cleared
     * before it is answered so it can be answered only once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val fileCryptoHandler = mediaSaver
        if (fileCryptoHandler != null && (requestCode == 4801 || requestCode == 4802)) {
            val callback = fileCryptoHandler.pendingResult
            if (callback != null) {
                fileCryptoHandler.pendingResult = null
                val operationRunning = fileCryptoHandler.busy

                // busy is cleared on both paths. On success it is cleared before the task is
                // queued.
                if (resultCode != RESULT_OK || intent == null) {
                    operationRunning.set(false)
                    callback.success(null)
                } else {
                    operationRunning.set(false)
                    fileCryptoHandler.enqueueTask(
                        callback,
                        FileAdder(requestCode, intent, fileCryptoHandler)
                    )
                }
            }
            return
        }

        val plugin = imageSelector
        if (plugin != null && (requestCode == 4701 || requestCode == 4702)) {
            val callback = plugin.pendingPicker
            if (callback != null) {
                plugin.pendingPicker = null
                // This branch needs a data Uri, not just a non-null intent.
                val handler = intent?.data
                val operationRunning = plugin.busy

                if (resultCode != RESULT_OK || handler == null) {
                    operationRunning.set(false)
                    callback.success(null)
                } else {
                    operationRunning.set(false)
                    plugin.startTask(
                        callback,
                        "",
                        ImportTextTask(requestCode, intent!!, plugin, handler)
                    )
                }
            }
            return
        }

        // This branch returns only for 4601, 4602 and 4603. Any other code falls through to the
        // handlers below.
        val plugin2 = documentSaver
        if (plugin2 != null) {
            val executor = ImageCompressionPlugin.executor
            // The delete result is handed to the executor together with resultCode. The branch
            // returns even when no delete is pending.
            if (requestCode == 4603) {
                val operation = plugin2.deletion
                if (operation != null) {
                    executor.execute(androidx.profileinstaller.a_2(resultCode, operation, plugin2))
                }
                return
            }

            // On success busy is not reset here, unlike the cancel path just below.
            if (requestCode == 4601 || requestCode == 4602) {
                val callback = plugin2.pendingPick
                if (callback != null) {
                    plugin2.pendingPick = null

                    if (resultCode != RESULT_OK || intent == null) {
                        plugin2.busy.set(false)
                        callback.success(null)
                    } else {
                        executor.execute(
                            ActivityResultTask(
                                plugin2,
                                requestCode,
                                intent,
                                callback,
                                1
                            )
                        )
                    }
                }
                return
            }
        }

        val plugin3 = filePicker
        if (plugin3 != null && (requestCode == 4501 || requestCode == 4502)) {
            val callback = plugin3.pendingResult
            if (callback != null) {
                plugin3.pendingResult = null

                val handler = intent?.data
                if (resultCode != RESULT_OK || handler == null) {
                    plugin3.busy.set(false)
                    callback.success(null)
                } else {
                    SolriMexPlugin.executor.execute(
                        app.solrimex.PdfImportTask(
                            plugin3,
                            requestCode,
                            intent!!,
                            handler,
                            callback
                        )
                    )
                }
            }
            return
        }

        val plugin4 = mediaPicker
        if (plugin4 != null && (requestCode == 4401 || requestCode == 4402)) {
            val callback = plugin4.pendingResult
            if (callback != null) {
                plugin4.pendingResult = null

                if (resultCode != RESULT_OK || intent == null) {
                    plugin4.busy.set(false)
                    callback.success(null)
                } else {
                    PdfMergeHandler.executor.execute(
                        ActivityResultTask(
                            plugin4,
                            requestCode,
                            intent,
                            callback,
                            2
                        )
                    )
                }
            }
            return
        }

        val plugin5 = imagePicker
        if (plugin5 != null && (requestCode == 4301 || requestCode == 4302)) {
            val callback = plugin5.pendingResult
            if (callback != null) {
                plugin5.pendingResult = null
                val handler = intent?.data
                if (resultCode != RESULT_OK || handler == null) {
                    plugin5.busy.set(false)
                    callback.success(null)
                } else {
                    FileConversionPlugin.worker.execute(
                        ImportTask(
                            plugin5,
                            requestCode,
                            intent!!,
                            handler,
                            callback
                        )
                    )
                }
            }
            return
        }

        val plugin6 = documentPicker
        if (plugin6 != null && (requestCode == 4201 || requestCode == 4202)) {
            val callback = plugin6.pendingResult
            if (callback != null) {
                plugin6.pendingResult = null
                val handler = intent?.data
                if (resultCode != RESULT_OK || handler == null) {
                    // Cancel answers null. This handler has no busy flag to reset.
                    callback.success(null)
                } else {
                    val flags = intent!!.flags
                    // Only 4202 keeps a persistable grant, and only the read and write bits of the
                    // returned flags are passed. A failed grant is ignored and the import still
                    // runs.
                    if (requestCode == 4202) {
                        runCatching {
                            plugin6.activity.contentResolver.takePersistableUriPermission(
                                handler,
                                flags and 3
                            )
                        }
                    }

                    ExtractionHandler.executor.execute(
                        ActivityResultTask(requestCode, handler, plugin6, callback)
                    )
                }
            }
            return
        }

        val plugin7 = multiFilePicker
        if (plugin7 != null) {
            val context = plugin7.activity
            if (requestCode == 4101) {
                val callback = plugin7.pendingPicker
                if (callback != null) {
                    plugin7.pendingPicker = null

                    if (resultCode != RESULT_OK || intent == null) {
                        // Cancel answers an empty list, not null as the other pickers do.
                        callback.success(emptyList<Any>())
                    } else {
                        // The insertion-ordered set keeps pick order and drops a Uri that appears
                        // in both clipData and data. For example, one pick reported in both places
                        // yields one entry.
                        val uris = LinkedHashSet<Uri>()
                        val clipData = intent.clipData
                        if (clipData != null) {
                            for (index in 0 until clipData.itemCount) {
                                uris.add(clipData.getItemAt(index).uri)
                            }
                        }

                        intent.data?.let(uris::add)

                        val list = mutableListOf<Map<*, *>>()
                        for (uri in uris) {
                            // If taking the grant throws, resolveFileInfo never ran. The retry
                            // then runs it alone. A Uri that still fails is left out of the list.
                            var result = runCatching {
                                context.contentResolver.takePersistableUriPermission(
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                                plugin7.resolveFileInfo(uri).toMap()
                            }

                            // Retry without the persistable permission when taking it failed
                            if (result.exceptionOrNull() != null) {
                                result = runCatching {
                                    plugin7.resolveFileInfo(uri).toMap()
                                }
                            }

                            val map = result.getOrNull() as Map<*, *>?
                            if (map != null) {
                                list.add(map)
                            }
                        }

                        callback.success(list)
                    }
                }
                return
            }

            // isCompleted guards the callback so it is answered exactly once, whichever path
            // finishes first.
            if (requestCode == 4102) {
                val operation = plugin7.pendingSave
                if (operation != null) {
                    val callback = operation.result
                    val completed = operation.isCompleted

                    val handler = intent?.data
                    if (resultCode != RESULT_OK || handler == null) {
                        plugin7.pendingSave = null
                        if (completed.compareAndSet(false, true)) {
                            callback.success(
                                mapOf("cancelled" to true)
                            )
                        }
                    } else if (operation.sourceUris?.any { sourceUri ->
                            sourceUri == handler
                        } == true) {
                        plugin7.pendingSave = null
                        if (completed.compareAndSet(false, true)) {
                            callback.error(
                                "output_matches_input",
                                "压缩文件不能覆盖所选源文件，请选择其他保存位置",
                                null
                            )
                        }
                    } else {
                        val flags = intent!!.flags
                        runCatching {
                            context.contentResolver.takePersistableUriPermission(
                                handler,
                                flags and 3
                            )
                        }

                        // The flags are set before the task is queued so it starts as not
                        // cancelled and running.
                        plugin7.cancelled.set(false)
                        plugin7.operationRunning.set(true)

                        plugin7.executor.execute(
                            PendingTask(
                                plugin7,
                                operation,
                                handler,
                                0
                            )
                        )
                    }
                }
                return
            }
        }

        // Request codes no handler claimed go to the default handling.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scheduleTitleRefresh()
    }

    /**
     * Shuts down the same handlers as engine setup and nulls each field, so a result arriving
     * after destroy finds no handler.
     */
    override fun onDestroy() {
        taskRunner?.let { bridge ->
            bridge.cancelled = true
            bridge.channel.setMethodCallHandler(null)
            if (bridge.activeOps.get() == 0) {
                bridge.releaseLock()
            }
        }
        taskRunner = null

        mediaSaver?.dispose()
        mediaSaver = null

        imageSelector?.dispose()
        imageSelector = null

        documentSaver?.dispose()
        documentSaver = null

        filePicker?.dispose()
        filePicker = null

        mediaPicker?.cancel()
        mediaPicker = null

        imagePicker?.release()
        imagePicker=null

        documentPicker?.dispose()
        documentPicker = null

        multiFilePicker?.dispose()
        multiFilePicker = null

        // unregisterReceiver throws for a receiver that is not registered. That failure is ignored
        // so the rest of destroy still runs.
        runCatching {
            downloadReceiver?.let(::unregisterReceiver)
        }

        downloadReceiver = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        scheduleTitleRefresh()
    }

    companion object {
        @JvmStatic
        fun registerPlugin(
            engine: FlutterEngine,
            plugin: FlutterPlugin
        ) {
            // Each plugin is attached on its own, so the caller's order of registration does not
            // decide which ones survive a failure.
            try {
                engine.plugins.add(plugin)
            } catch (e: Exception) {
                // A plugin that fails to attach must not stop the others from registering
            }
        }
    }
}
