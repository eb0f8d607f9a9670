/*
 * Answers Flutter method-channel calls and also serves as a Consumer whose accept hands a list to
 * EmbeddingCompat.a together with both constructor values. Both constructor fields are typed Any
 * and are cast where they are used. The channel methods assume activity is a MainActivity, and the
 * consent call also assumes listener is a FlutterEngine; a wrong type throws ClassCastException.
 * Each handled branch answers result once, with success or error, and unknown methods get
 * notImplemented.
 */
package app.plugin

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import androidx.window.extensions.core.util.function.Consumer
import com.telvator.lmatgf.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PluginCallHandler(val activity: Any, val listener: Any):
    MethodChannel.MethodCallHandler,
    Consumer<Any?> {
    override
    fun accept(values: Any?) {
        // The cast throws if values is not a List, including when it is null.
        val infos = values as List<*>
        EmbeddingCompat.a(activity as EmbeddingInterfaceCompat.EmbeddingCallbackInterface, listener as EmbeddingCompat, infos)
    }

    override fun
        onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepareUmengAnalyticsInitialization" -> {
                val activity = (activity as MainActivity)
                val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                // A missing key reads as false, so without stored consent the call fails with
                // privacy_not_agreed and nothing is registered or initialized.
                val agreed = prefs.getBoolean("flutter.privacy_consent_agreed", false)
                if (!agreed) {
                    result.error("privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.", null)
                    return
                }

                // Plugins are registered before PluginUtils.initUmeng runs, and both happen only
                // after consent.
                activity.registerConsentPlugins(listener as io.flutter.embedding.engine.FlutterEngine)
                PluginUtils.initUmeng(activity)
                result.success(null)
            }
            "getAppBuildNumber" -> result.success("12")
            "downloadUpdatePackage" -> {
                // A null or blank url trims to empty and yields success(false) without calling
                // startDownload. Otherwise startDownload's return value is sent back, and an
                // exception becomes an error carrying its message.
                val url = call.argument<String>("url")?.let { it.trim() }.orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        result.success((activity as MainActivity).startDownload(url))
                    } catch (e: Exception) {
                        result.error("download_update_failed", e.message, null)
                    }
                }
            }
            "openExternalUrl" -> {
                // The same blank check applies here; any exception from startActivity, such as no
                // app handling the URI, reports false rather than an error.
                val url = call.argument<String>("url")?.let { it.trim() }.orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        (activity as MainActivity).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
            }
            "copyGeneratedPassword" -> {
                // For example, "abcd" passes but "ab cd" fails, since a space is code 32; because
                // && short-circuits, the clipboard is not touched when a check fails.
                val password = call.argument<String>("password")
                val activity = (activity as MainActivity)
                // Only printable ASCII passwords of 4 to 64 characters are copied, marked as sensitive
                val copied = password != null &&
                    password.length in 4..64 &&
                    password.all { it.code in 33..126 } &&
                    try {
                        // A missing ClipboardManager or any exception thrown while copying gives
                        // false.
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        clipboard != null && run {
                            val clip = ClipData.newPlainText("密码", password)
                            // The extras are attached before setPrimaryClip, so the sensitive flag
                            // is part of the clip when it is set.
                            clip.description.extras = PersistableBundle().apply {
                                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                            }
                            clipboard.setPrimaryClip(clip)
                            true
                        }
                    } catch (_: Exception) {
                        false
                    }
                result.success(copied)
            }
            else -> result.notImplemented()
        }
    }
}
