/*
 * Hosts the Flutter UI on Android and connects native file-tool handlers, a maintenance bridge and
 * an app-control channel to the engine it configures. configureFlutterEngine disposes any previous
 * handler before creating its replacement on the new engine's binary messenger, so each field
 * references only the newest instance. Pickers and save dialogs started by those handlers come
 * back through onActivityResult. It routes each request code to the handler whose pending callback
 * it clears, then answers that callback or hands the picked data to a background executor.
 * anyHandlerBusy reads the same handler fields for the maintenance bridge, and onDestroy tears all
 * of this down along with the download receiver that startDownload registers.
 */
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

class MainActivity : FlutterActivity() {
    var maintenanceBridge: AppMaintenanceBridge? = null
    var extractionHandler: ExtractionHandler? = null
    var archiveToolsHandler: ArchiveToolsHandler? = null
    var encodingPlugin: ConversionPlugin? = null
    var fileConversionPlugin: FileConversionPlugin? = null
    var imageCompressionPlugin: ImageCompressionPlugin? = null
    var pdfSplitPlugin: SolriMexPlugin? = null
    var fileCryptoHandler: FileCryptoHandler? = null
    var pdfMergeHandler: PdfMergeHandler? = null
    /**
     * Stays -1 until startDownload enqueues a request, then holds the DownloadManager id of the
     * most recent enqueue only.
     */
    var downloadId: Long = -1
    /**
     * The destination file of the latest download; each call to startDownload overwrites it.
     */
    var downloadedApkFile: File? = null
    /**
     * Created and registered on the first download only, reused by later downloads, and
     * unregistered in onDestroy.
     */
    var downloadReceiver: DownloadCompleteReceiver? = null
    /**
     * Lives on the activity, not on the engine, so it records whether the consent-gated plugins
     * were attached by this activity instance.
     */
    var pluginsRegistered = false

    /**
     * Sets both the window title and the task description shown in the recents list from the
     * app_name resource. A resource that is blank after trimming falls back to the fixed default
     * text.
     */
    fun updateAppTitle() {
        val appTitle = getString(R.string.app_name).trim().ifEmpty { "示例工具箱" }

        title = appTitle
        setTaskDescription(ActivityManager.TaskDescription(appTitle))
    }

    /**
     * Returns false without side effects when the URL has no scheme, when its scheme is not http
     * or https, or when the app-specific external downloads directory is unavailable. The scheme
     * is compared in lowercase, so an upper-case HTTPS URL is accepted.
     */
    fun startDownload(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)?:return false
        if (scheme != "http" && scheme != "https") {
            return false
        }

        val downloadDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?:return false
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs()
        }

        // The name carries the current time in milliseconds, giving each download its own file of
        // the form lmatgf_update_<millis>.apk in the app's downloads directory.
        val apkFile = File(downloadDirectory, "lmatgf_update_${System.currentTimeMillis()}.apk")
        downloadedApkFile = apkFile

        // The URI is rebuilt with the lowercased scheme, so DownloadManager receives a normalized
        // http or https URI. The file is saved to apkFile, and the notification remains visible
        // after completion.
        val request = DownloadManager.Request(uri.buildUpon().scheme(scheme).build())
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(apkFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager=getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Enqueueing overwrites downloadId, so a receiver comparing ids can only match the latest
        // download.
        downloadId = downloadManager.enqueue(request)

        // Only the first download registers the completion receiver; later calls reuse the one
        // already registered.
        if (downloadReceiver == null) {
            downloadReceiver = DownloadCompleteReceiver(this)
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // On API 33 and above registration goes through AndroidHelpers, while older versions
            // use the plain registerReceiver overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AndroidHelpers.registerDownloadReceiver(this, downloadReceiver!!, filter)
            } else {
                registerReceiver(downloadReceiver, filter)
            }
        }
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()

        return true
    }

    /** The maintenance bridge's busy check: a handler is working or waits on a picker, save or delete. */
    fun anyHandlerBusy(): Boolean =
        archiveToolsHandler?.let { it.operationRunning.get() || it.pendingPicker != null || it.pendingSave != null } == true ||
            extractionHandler?.let { it.busy.get() || it.pendingResult != null } == true ||
            fileConversionPlugin?.let { it.busy.get() || it.pendingResult != null } == true ||
            pdfMergeHandler?.let { it.busy.get() || it.pendingResult != null } == true ||
            pdfSplitPlugin?.let { it.busy.get() || it.pendingResult != null } == true ||
            imageCompressionPlugin?.let { it.busy.get() || it.pendingPick != null || it.deletion != null } == true ||
            encodingPlugin?.let { it.busy.get() || it.pendingPicker != null } == true ||
            fileCryptoHandler?.let { it.busy.get() || it.pendingResult != null } == true

    /**
     * Applies the title now, again after the decor view's queued work runs, and again at 500 ms
     * and 1500 ms. Any title change made in between is therefore overwritten with the app name.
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
     * Idempotent through pluginsRegistered. The flag is set after all four registerPlugin calls,
     * and those calls swallow failures, so a plugin that failed to attach is not retried. Because
     * the flag is per activity, a second engine configured by the same activity gets none of these
     * plugins from here.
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
     * Order matters. Always-on plugins are attached first, then the consent-gated ones, then the
     * title refresh, then the handlers, the maintenance bridge and the app-control channel.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        registerPlugin(flutterEngine, JniPlugin())
        registerPlugin(flutterEngine, JniFlutterPlugin())
        registerPlugin(flutterEngine, o2.K())
        registerPlugin(flutterEngine, e1.m_2())
        registerPlugin(flutterEngine, WebViewFlutterPlugin())
        // This is the preferences file used by Flutter's shared_preferences plugin, whose keys
        // carry the "flutter." prefix. A missing key reads as false, so the gated plugins stay
        // detached.
        val preferences = getSharedPreferences(
            "FlutterSharedPreferences",
            MODE_PRIVATE
        )
        // Plugins that collect data are only attached once the user has accepted the privacy terms
        if (preferences.getBoolean("flutter.privacy_consent_agreed", false)) {
            registerConsentPlugins(flutterEngine)
        }
        scheduleTitleRefresh()

        // Each existing handler is disposed, or released for the conversion plugin, before its
        // replacement is created on this engine's messenger.
        archiveToolsHandler?.dispose()
        archiveToolsHandler = ArchiveToolsHandler(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        extractionHandler?.dispose()
        extractionHandler = ExtractionHandler(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        fileConversionPlugin?.release()
        fileConversionPlugin = FileConversionPlugin(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        pdfMergeHandler?.dispose()
        pdfMergeHandler = PdfMergeHandler(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        pdfSplitPlugin?.dispose()
        pdfSplitPlugin = SolriMexPlugin(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        imageCompressionPlugin?.dispose()
        imageCompressionPlugin = ImageCompressionPlugin(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        encodingPlugin?.dispose()
        encodingPlugin = ConversionPlugin(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        fileCryptoHandler?.dispose()
        fileCryptoHandler = FileCryptoHandler(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )

        // The previous bridge is marked cancelled and detached from its channel before the new
        // bridge is created, so calls on that channel stop reaching it.
        maintenanceBridge?.let { bridge ->
            bridge.cancelled = true
            bridge.channel.setMethodCallHandler(null)
            // Release immediately only when no call is still running
            if (bridge.activeOps.get() == 0) {
                bridge.releaseLock()
            }
        }
        // anyHandlerBusy is passed as a function reference, so the bridge reads handler state at
        // call time. It also receives eight SessionCloseCallback instances with types 0 through 7.
        maintenanceBridge = AppMaintenanceBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
            ::anyHandlerBusy,
            (0..7).map { type -> SessionCloseCallback(this, type) }
        )

        // This channel is separate from the handlers' channels and is served by PluginCallHandler,
        // which is given this activity and the engine.
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "fanhua/app_control"
        )

        channel.setMethodCallHandler(
            PluginCallHandler(
                this,
                flutterEngine
            )
        )
    }

    /**
     * Request codes come in blocks per handler: 4801-4802 crypto, 4701-4702 encoding, 4601-4603
     * image compression, 4501-4502 PDF split, 4401-4402 PDF merge, 4301-4302 conversion, 4201-4202
     * extraction, 4101-4102 archive tools. A matched code whose handler exists returns even when
     * no callback is pending. Only other codes reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val crypto = fileCryptoHandler
        // Each callback is taken and its field cleared before answering, so a second result for
        // the same request finds null and is ignored. Only a non-null intent is required here,
        // because FileAdder receives the whole intent.
        if (crypto != null && (requestCode == 4801 || requestCode == 4802)) {
            val callback = crypto.pendingResult
            if (callback != null) {
                crypto.pendingResult = null
                val busy = crypto.busy

                if (resultCode != RESULT_OK || intent == null) {
                    busy.set(false)
                    callback.success(null)
                } else {
                    busy.set(false)
                    crypto.enqueueTask(
                        callback,
                        FileAdder(requestCode, intent, crypto)
                    )
                }
            }
            return
        }

        val encoding = encodingPlugin
        // A data URI is required here. The busy flag is cleared on both paths before startTask is
        // called with an empty second argument.
        if (encoding != null && (requestCode == 4701 || requestCode == 4702)) {
            val callback = encoding.pendingPicker
            if (callback != null) {
                encoding.pendingPicker = null
                val uri = intent?.data
                val busy = encoding.busy

                if (resultCode != RESULT_OK || uri == null) {
                    busy.set(false)
                    callback.success(null)
                } else {
                    busy.set(false)
                    encoding.startTask(
                        callback,
                        "",
                        ImportTextTask(requestCode, intent!!, encoding, uri)
                    )
                }
            }
            return
        }

        val imageCompression = imageCompressionPlugin
        if (imageCompression != null) {
            val executor = ImageCompressionPlugin.executor
            // 4603 is the deletion request. Its result goes to ResultRunnable whenever a deletion
            // is pending, and this code does not clear the deletion field.
            if (requestCode == 4603) {
                val deletion = imageCompression.deletion
                if (deletion != null) {
                    executor.execute(androidx.profileinstaller.ResultRunnable(resultCode, deletion, imageCompression))
                }
                return
            }

            // On cancel busy is cleared and the callback gets null. On success busy is left as it
            // is, and ActivityResultTask runs with mode 1 on the plugin's shared executor.
            if (requestCode == 4601 || requestCode == 4602) {
                val callback = imageCompression.pendingPick
                if (callback != null) {
                    imageCompression.pendingPick = null

                    if (resultCode != RESULT_OK || intent == null) {
                        imageCompression.busy.set(false)
                        callback.success(null)
                    } else {
                        executor.execute(
                            ActivityResultTask(
                                imageCompression,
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

        val pdfSplit = pdfSplitPlugin
        // A data URI is required. On success the busy flag is not touched here, and PdfImportTask
        // receives the intent, the URI and the callback.
        if (pdfSplit != null && (requestCode == 4501 || requestCode == 4502)) {
            val callback = pdfSplit.pendingResult
            if (callback != null) {
                pdfSplit.pendingResult = null

                val uri = intent?.data
                if (resultCode != RESULT_OK || uri == null) {
                    pdfSplit.busy.set(false)
                    callback.success(null)
                } else {
                    SolriMexPlugin.executor.execute(
                        app.solrimex.PdfImportTask(
                            pdfSplit,
                            requestCode,
                            intent!!,
                            uri,
                            callback
                        )
                    )
                }
            }
            return
        }

        val pdfMerge = pdfMergeHandler
        // Only a non-null intent is required, not a data URI. The whole intent goes to
        // ActivityResultTask with mode 2.
        if (pdfMerge != null && (requestCode == 4401 || requestCode == 4402)) {
            val callback = pdfMerge.pendingResult
            if (callback != null) {
                pdfMerge.pendingResult = null

                if (resultCode != RESULT_OK || intent == null) {
                    pdfMerge.busy.set(false)
                    callback.success(null)
                } else {
                    PdfMergeHandler.executor.execute(
                        ActivityResultTask(
                            pdfMerge,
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

        val fileConversion = fileConversionPlugin
        // A data URI is required. The import runs on the plugin's worker executor, and busy is
        // cleared only on the cancel path.
        if (fileConversion != null && (requestCode == 4301 || requestCode == 4302)) {
            val callback = fileConversion.pendingResult
            if (callback != null) {
                fileConversion.pendingResult = null
                val uri = intent?.data
                if (resultCode != RESULT_OK || uri == null) {
                    fileConversion.busy.set(false)
                    callback.success(null)
                } else {
                    FileConversionPlugin.worker.execute(
                        ImportTask(
                            fileConversion,
                            requestCode,
                            intent!!,
                            uri,
                            callback
                        )
                    )
                }
            }
            return
        }

        val extraction = extractionHandler
        if (extraction != null && (requestCode == 4201 || requestCode == 4202)) {
            val callback = extraction.pendingResult
            if (callback != null) {
                extraction.pendingResult = null
                val uri = intent?.data
                // Unlike the other handlers, the cancel path here answers null without touching
                // any busy flag.
                if (resultCode != RESULT_OK || uri == null) {
                    callback.success(null)
                } else {
                    val flags = intent!!.flags
                    // Only 4202 takes a persistable grant. flags and 3 keeps just the read (1) and
                    // write (2) grant bits; for example, 0x43 becomes 3. A failure is swallowed by
                    // runCatching and extraction still proceeds.
                    if (requestCode == 4202) {
                        runCatching {
                            extraction.activity.contentResolver.takePersistableUriPermission(
                                uri,
                                flags and 3
                            )
                        }
                    }

                    ExtractionHandler.executor.execute(
                        ActivityResultTask(requestCode, uri, extraction, callback)
                    )
                }
            }
            return
        }

        val archiveTools = archiveToolsHandler
        if (archiveTools != null) {
            val context = archiveTools.activity
            // A cancelled multi-pick answers an empty list rather than null.
            if (requestCode == 4101) {
                val callback = archiveTools.pendingPicker
                if (callback != null) {
                    archiveTools.pendingPicker = null

                    if (resultCode != RESULT_OK || intent == null) {
                        callback.success(emptyList<Any>())
                    } else {
                        // The LinkedHashSet keeps pick order and collapses a URI reported both in
                        // clipData and in data into one entry.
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
                            // A URI that fails both attempts is dropped silently, so the returned
                            // list can be shorter than the number of picked files.
                            var result = runCatching {
                                context.contentResolver.takePersistableUriPermission(
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                                archiveTools.resolveFileInfo(uri).toMap()
                            }

                            // Retry without the persistable permission when taking it failed
                            if (result.exceptionOrNull() != null) {
                                result = runCatching {
                                    archiveTools.resolveFileInfo(uri).toMap()
                                }
                            }

                            val map = result.getOrNull()
                            if (map != null) {
                                list.add(map)
                            }
                        }

                        callback.success(list)
                    }
                }
                return
            }

            // The save callback is guarded by isCompleted.compareAndSet, so it is answered at most
            // once even if another path completes the same save.
            if (requestCode == 4102) {
                val save = archiveTools.pendingSave
                if (save != null) {
                    val callback = save.result
                    val completed = save.isCompleted

                    val uri = intent?.data
                    if (resultCode != RESULT_OK || uri == null) {
                        archiveTools.pendingSave = null
                        if (completed.compareAndSet(false, true)) {
                            callback.success(
                                mapOf("cancelled" to true)
                            )
                        }
                    } else if (save.sourceUris?.any { sourceUri ->
                            sourceUri == uri
                        } == true) {
                        archiveTools.pendingSave = null
                        if (completed.compareAndSet(false, true)) {
                            callback.error(
                                "output_matches_input",
                                "压缩文件不能覆盖所选源文件，请选择其他保存位置",
                                null
                            )
                        }
                    } else {
                        // The read and write grant bits are persisted, with failures ignored.
                        // pendingSave stays set on this path and is handed to PendingTask.
                        val flags = intent!!.flags
                        runCatching {
                            context.contentResolver.takePersistableUriPermission(
                                uri,
                                flags and 3
                            )
                        }

                        // The cancel flag is reset and operationRunning is set before queuing, so
                        // anyHandlerBusy reports busy from the moment the task is queued.
                        archiveTools.cancelled.set(false)
                        archiveTools.operationRunning.set(true)

                        archiveTools.executor.execute(
                            PendingTask(
                                archiveTools,
                                save,
                                uri,
                                0
                            )
                        )
                    }
                }
                return
            }
        }

        // Only request codes that no present handler claims reach this call.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is refreshed on create as well as on resume, because the activity is reused
        // across engine and window changes.
        scheduleTitleRefresh()
    }

    /**
     * The bridge teardown matches the one in configureFlutterEngine. Every handler field is then
     * nulled, so anyHandlerBusy finds no handler afterwards.
     */
    override fun onDestroy() {
        maintenanceBridge?.let { bridge ->
            bridge.cancelled = true
            bridge.channel.setMethodCallHandler(null)
            if (bridge.activeOps.get() == 0) {
                bridge.releaseLock()
            }
        }
        maintenanceBridge = null

        fileCryptoHandler?.dispose()
        fileCryptoHandler = null

        encodingPlugin?.dispose()
        encodingPlugin = null

        imageCompressionPlugin?.dispose()
        imageCompressionPlugin = null

        pdfSplitPlugin?.dispose()
        pdfSplitPlugin = null

        pdfMergeHandler?.dispose()
        pdfMergeHandler = null

        fileConversionPlugin?.release()
        fileConversionPlugin = null

        extractionHandler?.dispose()
        extractionHandler = null

        archiveToolsHandler?.dispose()
        archiveToolsHandler = null

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; runCatching absorbs that and any other failure.
        runCatching {
            downloadReceiver?.let(::unregisterReceiver)
        }

        downloadReceiver = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The title refresh is repeated on every resume, after the superclass has resumed the
        // Flutter view.
        scheduleTitleRefresh()
    }

    companion object {
        /**
         * Only Exception subclasses are caught, so an Error still propagates. A failed plugin is
         * absent afterwards, and nothing is logged.
         */
        @JvmStatic
        fun registerPlugin(
            engine: FlutterEngine,
            plugin: FlutterPlugin
        ) {
            try {
                engine.plugins.add(plugin)
            } catch (e: Exception) {
                // A plugin that fails to attach must not stop the others from registering
            }
        }
    }
}
