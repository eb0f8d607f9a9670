package app.archive2

import app.solrimex.SolriMexPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Main-thread reply to a split preview, dropped once the plugin is cancelled. Kind 20 sends the
 * PNG bytes; kind 21 sends the failure with the plugin's message.
 */
class ResultSender(
    private val plugin: SolriMexPlugin,
    private val result: MethodChannel.Result,
    private val payload: Any,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (plugin.cancelled) return
        if (kind == 20) result.success(payload) else result.error("preview_failed", plugin.errorMessage(payload as Exception), null)
    }
}
