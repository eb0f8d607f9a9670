package app.archive2

/**
 * Work that the feature handlers queue on their executors (or post to the main thread). The kind
 * picks the task; first, second and third hold what that task takes, in the order its creator
 * passes them.
 */
class PendingTask(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            else -> throw IllegalArgumentException("Unknown task kind $kind")
        }
    }
}
