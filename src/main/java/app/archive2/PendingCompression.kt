package app.archive2

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each instance gets its own completion flag, which starts false.
 */
data class PendingCompression(
    val sourceUris: List<String>,
    val archiveFormat: String,
    val compressionLevel: String,
    val password: String?,
    val result: i2.j_2,
    val isCompleted: AtomicBoolean = AtomicBoolean(false),
)
