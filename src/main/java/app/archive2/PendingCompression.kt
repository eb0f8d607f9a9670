/*
 * Carries one compression request's sources, format, level and optional password, plus the channel
 * result to answer. copy() keeps the same isCompleted AtomicBoolean instance.
 */
package app.archive2

import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

data class PendingCompression(
    val sourceUris: List<Uri>,
    val archiveFormat: String,
    val compressionLevel: String,
    val password: String?,
    @JvmField val result: MethodChannel.Result,
    val isCompleted: AtomicBoolean = AtomicBoolean(false),
)
