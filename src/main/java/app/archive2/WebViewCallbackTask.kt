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
import com.umeng.analytics.pro.A_2
import kotlin.jvm.internal.Ref
import p2.K
import p2.V

/**
 * Runnable whose work depends on kind. receiver, first, second and third are cast to different
 * types in each branch, so callers must pass them in the order that branch expects or run throws
 * ClassCastException.
 */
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
                // Once the handler is disposed, no event is sent and the follow-up action is
                // skipped as well.
                if (!handler.disposed) {
                    val result = resultRef.element as Map<*, *>?
                    if (result != null) {
                        // bytes and total both read the same "size" entry of the result.
                        val event = mapOf(
                            "taskId" to taskId,
                            "status" to "completed",
                            "result" to result,
                            "bytes" to s2.v.h("size", result),
                            "total" to s2.v.h("size", result),
                            "name" to s2.v.h("name", result)
                        )
                        // The event is stored in pendingEvent before it is sent, so it is kept
                        // even with no sink. A throwing sink is swallowed, and the action below
                        // still runs, even when result is null.
                        handler.pendingEvent = event
                        runCatching { handler.eventSink?.a(event) }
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
                        // 4603 is the request code the activity result must be matched against. If
                        // the sender cannot be launched, the fallback runs on the executor with
                        // kind 13 instead of throwing.
                        plugin.activity.startIntentSenderForResult(sender, 4603, null, 0, 0, 0)
                    } catch (e: Exception) {
                        ImageCompressionPlugin.executor.execute(MainThreadCallback(request, item, plugin, 13))
                    }
                }
            }
            2 -> {
                val reply = L2.l_2(6)
                val client = receiver as V
                val api = client.a
                val view = first as WebView
                val dontResend = second as Message
                val resend = third as Message
                val registrar = api.a
                // The callback is forwarded only if this client is registered in the instance
                // manager. Otherwise a missing-instance-error is reported and the call is dropped.
                if (!(registrar.b as p2.d).d(client)) {
                    A_2.x(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                        ""
                    )
                    V.c
                } else {
                    val codec = registrar.b()
                    // The list order (client, view, then the callback arguments) must match what
                    // the Dart side decodes for this channel name.
                    H4.f(
                        registrar.a as j2.f,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                        codec,
                        null,
                        6
                    ).g(listOf(client, view, dontResend, resend), K(reply, 5))
                }
            }
            3 -> {
                val reply = L2.l_2(6)
                val client = receiver as V
                val api = client.a
                val view = first as WebView
                val sslHandler = second as SslErrorHandler
                val error = third as SslError
                val registrar = api.a
                // Same instance-manager check and forwarding as the form-resubmission branch.
                if (!(registrar.b as p2.d).d(client)) {
                    A_2.x(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    V.c
                } else {
                    val codec = registrar.b()
                    H4.f(
                        registrar.a as j2.f,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                        codec,
                        null,
                        6
                    ).g(listOf(client, view, sslHandler, error), K(reply, 6))
                }
            }
            4 -> {
                val reply = L2.l_2(6)
                val client = receiver as V
                val api = client.a
                val webView = first as WebView
                val request = second as WebResourceRequest
                val error = third as WebResourceError
                val registrar = api.a
                // Same instance-manager check and forwarding as the form-resubmission branch.
                if (!(registrar.b as p2.d).d(client)) {
                    A_2.x(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    V.c
                } else {
                    val codec = registrar.b()
                    H4.f(
                        registrar.a as j2.f,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                        codec,
                        null,
                        6
                    ).g(listOf(client, webView, request, error), K(reply, 2))
                }
            }
            else -> {
                val reply = L2.l_2(6)
                val client = receiver as V
                val api = client.a
                val webView = first as WebView
                val request = second as WebResourceRequest
                val response = third as WebResourceResponse
                val registrar = api.a
                // Same instance-manager check and forwarding as the form-resubmission branch.
                if (!(registrar.b as p2.d).d(client)) {
                    A_2.x(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    V.c
                } else {
                    val codec = registrar.b()
                    H4.f(
                        registrar.a as j2.f,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                        codec,
                        null,
                        6
                    ).g(listOf(client, webView, request, response), A4.a_2(reply, 25))
                }
            }
        }
    }
}
