/*
 * Runs one of several main-thread actions chosen by kind, casting receiver and three arguments per
 * kind. Kind 0 delivers an ExtractTask outcome: it publishes a completed event to the handler's
 * event sink and then invokes the stored action. Kind 1 starts an IntentSender for
 * ImageCompressionPlugin and falls back to the plugin's executor when that fails. The remaining
 * kinds forward a WebViewClient callback to Dart over a pigeon BasicMessageChannel, sending the
 * client, the WebView and two callback arguments as a list and discarding the reply.
 */
package app.archive2

import android.content.IntentSender
import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.task.DeletableItem
import app.task.DeleteRequest
import app.task.ImageCompressionPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi.WebViewClientImpl
import kotlin.jvm.internal.Ref

class WebViewCallbackTask(
    val receiver: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val handler = receiver as ExtractionHandler
                val resultRef = first as Ref.ObjectRef<*>
                val actionRef = second as Ref.ObjectRef<*>
                val taskId = third as String
                // When the handler is disposed, neither the event nor the action runs.
                if (!handler.disposed) {
                    // result stays null after a failed extraction, so only successes produce a
                    // completed event, and failures are reported through the action alone.
                    val result = resultRef.element as Map<*, *>?
                    if (result != null) {
                        // bytes and total both come from the result's size entry, so the event
                        // reports full progress. A missing size gives null for both.
                        val event = mapOf(
                            "taskId" to taskId,
                            "status" to "completed",
                            "result" to result,
                            "bytes" to result["size"],
                            "total" to result["size"],
                            "name" to result["name"]
                        )
                        // The event is kept in pendingEvent before it is sent, and send errors are
                        // swallowed, so a failing or absent sink does not stop the action below.
                        handler.pendingEvent = event
                        runCatching { handler.eventSink?.success(event) }
                    }
                    (actionRef.element as Function0<*>?)?.invoke()
                }
            }
            1 -> {
                val plugin = receiver as ImageCompressionPlugin
                val sender = first as IntentSender
                val request = second as DeleteRequest
                val item = third as DeletableItem
                if (!plugin.disposed) {
                    try {
                        // Request code 4603 identifies this launch when the activity result comes
                        // back.
                        plugin.activity.startIntentSenderForResult(sender, 4603, null, 0, 0, 0)
                    } catch (e: Exception) {
                        // If the sender cannot be started, MainThreadCallback kind 13 is run on
                        // the plugin's executor instead, with the request and item.
                        ImageCompressionPlugin.executor.execute(MainThreadCallback(request, item, plugin, 13))
                    }
                }
            }
            2 -> {
                // reply does nothing, so every outcome below is dropped, whether success or
                // failure.
                val reply: (Result<Unit>) -> Unit = {}
                val client = receiver as WebViewClientImpl
                val api = client.api
                val view = first as WebView
                val dontResend = second as Message
                val resend = third as Message
                val registrar = api.pigeonRegistrar
                // When the client is not in the instance manager, no message is sent and only a
                // missing-instance failure is passed to reply.
                if (!registrar.instanceManager.containsInstance(client)) {
                    reply(Result.failure(AndroidWebKitError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                        ""
                    )))
                } else {
                    val codec = registrar.codec
                    // A new channel is built for each call on the registrar's messenger. The list
                    // order client, view, dontResend, resend is the message layout.
                    BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                        codec
                    ).send(listOf(client, view, dontResend, resend)) {
                        // The reply is decoded as a list. More than one element means an error
                        // whose first three entries are code, message and details. Anything else,
                        // including null, counts as success.
                        if (it is List<*> && it.size > 1) reply(Result.failure(AndroidWebKitError(it[0] as String, it[1] as String, it[2] as String?)))
                        else reply(Result.success(Unit))
                    }
                }
            }
            // Same forwarding as kind 2, for onReceivedSslError with the SslErrorHandler and
            // SslError.
            3 -> {
                val reply: (Result<Unit>) -> Unit = {}
                val client = receiver as WebViewClientImpl
                val api = client.api
                val view = first as WebView
                val sslHandler = second as SslErrorHandler
                val error = third as SslError
                val registrar = api.pigeonRegistrar
                if (!registrar.instanceManager.containsInstance(client)) {
                    reply(Result.failure(AndroidWebKitError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                        ""
                    )))
                } else {
                    val codec = registrar.codec
                    BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                        codec
                    ).send(listOf(client, view, sslHandler, error)) {
                        if (it is List<*> && it.size > 1) reply(Result.failure(AndroidWebKitError(it[0] as String, it[1] as String, it[2] as String?)))
                        else reply(Result.success(Unit))
                    }
                }
            }
            // Same forwarding for onReceivedRequestError with the request and its
            // WebResourceError.
            4 -> {
                val reply: (Result<Unit>) -> Unit = {}
                val client = receiver as WebViewClientImpl
                val api = client.api
                val webView = first as WebView
                val request = second as WebResourceRequest
                val error = third as WebResourceError
                val registrar = api.pigeonRegistrar
                if (!registrar.instanceManager.containsInstance(client)) {
                    reply(Result.failure(AndroidWebKitError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                        ""
                    )))
                } else {
                    val codec = registrar.codec
                    BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                        codec
                    ).send(listOf(client, webView, request, error)) {
                        if (it is List<*> && it.size > 1) reply(Result.failure(AndroidWebKitError(it[0] as String, it[1] as String, it[2] as String?)))
                        else reply(Result.success(Unit))
                    }
                }
            }
            else -> {
                // Same forwarding for onReceivedHttpError, where the third argument is the
                // WebResourceResponse rather than an error.
                val reply: (Result<Unit>) -> Unit = {}
                val client = receiver as WebViewClientImpl
                val api = client.api
                val webView = first as WebView
                val request = second as WebResourceRequest
                val response = third as WebResourceResponse
                val registrar = api.pigeonRegistrar
                if (!registrar.instanceManager.containsInstance(client)) {
                    reply(Result.failure(AndroidWebKitError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                        ""
                    )))
                } else {
                    val codec = registrar.codec
                    BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                        codec
                    ).send(listOf(client, webView, request, response)) {
                        if (it is List<*> && it.size > 1) reply(Result.failure(AndroidWebKitError(it[0] as String, it[1] as String, it[2] as String?)))
                        else reply(Result.success(Unit))
                    }
                }
            }
        }
    }
}
