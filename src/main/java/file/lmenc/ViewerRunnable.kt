/*
 * Runs one of six posted jobs chosen by kind, with the fields used as untyped slots whose meaning
 * depends on the kind. Kinds 0 to 4 answer a MethodChannel.Result for one plugin's open request:
 * an error when the file no longer exists, otherwise an ACTION_VIEW intent with read permission,
 * replying whether startActivity returned without throwing. Kind 5 forwards a WebView
 * visited-history update to Dart over a pigeon BasicMessageChannel. The public constructors fix
 * how the slots are filled, so a new kind needs both a constructor and a when branch with matching
 * casts.
 */
package file.lmenc

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import app.encoding.ConversionPlugin
import app.task.ImageCompressionPlugin
import app.solrimex.PdfMergeHandler
import app.solrimex.SolriMexPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi.WebViewClientImpl

class ViewerRunnable private constructor(
    private val kind: Int,
    private val target: Any?,
    private val flag: Boolean,
    private val callback: Any?,
    private val data: Comparable<*>?
) : Runnable {
    /**
     * Fills the slots for kinds 0 to 4: target must be of the class that kind casts to, flag says
     * whether the file still exists and data is the Uri.
     */
    constructor(target: Any, exists: Boolean, result: MethodChannel.Result, uri: Uri, kind: Int) : this(
        kind,
        target,
        exists,
        result,
        uri
    )

    /**
     * Kind 5 reuses the slots: flag carries isReload, callback the WebView and data the url
     * string.
     */
    constructor(client: WebViewClientImpl, webView: WebView, url: String, isReload: Boolean) : this(
        5, 
        client, 
        isReload, 
        webView, 
        url
    )

    override fun run() {
        when (kind) {
            0 -> {
                val handler = target as FileCryptoHandler
                val exists = flag
                val result = callback as MethodChannel.Result
                val uri = data as Uri
                // Skipped entirely once the handler is disposed, so no reply is sent for this
                // request.
                if (!handler.disposed) {
                    if (!exists) result.error(
                        "missing_file",
                        "文件已删除或目录授权失效",
                        null
                    )
                    else try {
                        handler.activity.startActivity(
                            Intent(Intent.ACTION_VIEW).apply {
                                // The provider's MIME type is used when it reports one, otherwise
                                // application/octet-stream.
                                setDataAndType(
                                    uri,
                                    handler.activity.contentResolver.getType(uri)
                                        ?: "application/octet-stream"
                                )
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                        )
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
            }
            1 -> {
                val handler = target as ConversionPlugin
                val exists = flag
                val result = callback as MethodChannel.Result
                val uri = data as Uri
                if (!handler.disposed) {
                    if (!exists) result.error(
                        "missing_file",
                        "文件已删除或目录授权失效",
                        null
                    )
                    else try {
                        // Kind 1 always opens as text/plain instead of asking the resolver.
                        handler.activity.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "text/plain")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
            }
            2 -> {
                val handler = target as ImageCompressionPlugin
                val exists = flag
                val result = callback as MethodChannel.Result
                val uri = data as Uri
                if (!handler.disposed) {
                    if (!exists) result.error(
                        "missing_file",
                        "",
                        null
                    )
                    else try {
                        handler.activity.startActivity(
                            Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(
                                    uri,
                                    handler.activity.contentResolver.getType(uri)
                                        ?: "image/*"
                                )
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                        )
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
            }
            3 -> {
                val handler = target as PdfMergeHandler
                val exists = flag
                val result = callback as MethodChannel.Result
                val uri = data as Uri
                // Kinds 3 and 4 gate on cancelled instead of disposed, use the error code
                // unavailable and always open as application/pdf.
                if (!handler.cancelled) {
                    if (!exists) result.error(
                        "unavailable",
                        "",
                        null
                    )
                    else try {
                        handler.activity.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
            }
            4 -> {
                val handler = target as SolriMexPlugin
                val exists = flag
                val result = callback as MethodChannel.Result
                val uri = data as Uri
                if (!handler.cancelled) {
                    if (!exists) result.error(
                        "unavailable",
                        "",
                        null
                    )
                    else try {
                        handler.activity.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
            }
            else -> {
                // Every kind other than 0 to 4 lands here; onResult ignores its argument, so both
                // the failure and the reply outcome are dropped after being built.
                val onResult: (Result<Unit>) -> Unit = {}
                val instance = target as WebViewClientImpl
                val registrar = instance.api
                val webView = callback as WebView
                val url = data as String
                val pigeonRegistrar = registrar.pigeonRegistrar
                // An instance unknown to the pigeon instance manager cannot be encoded for Dart,
                // so no message goes out.
                if (!pigeonRegistrar.instanceManager.containsInstance(instance)) {
                    onResult(Result.failure(AndroidWebKitError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                        ""
                    )))
                } else {
                    val codec = pigeonRegistrar.codec
                    val channelName = "dev.flutter.pigeon." +
                        "webview_flutter_android." +
                        "WebViewClient.doUpdateVisitedHistory"
                    // The message lists instance, WebView, url and the isReload flag in that
                    // order; the null argument gives the channel no task queue.
                    BasicMessageChannel(
                        pigeonRegistrar.binaryMessenger,
                        channelName,
                        codec,
                        null,
                    ).send(listOf(instance, webView, url, flag)) {
                        // A reply list of more than one element is read as code, message and
                        // optional details for an error; anything else, including null, counts as
                        // success.
                        if (it is List<*> && it.size > 1) onResult(Result.failure(AndroidWebKitError(it[0] as String, it[1] as String, it[2] as String?)))
                        else onResult(Result.success(Unit))
                    }
                }
            }
        }
    }
}
