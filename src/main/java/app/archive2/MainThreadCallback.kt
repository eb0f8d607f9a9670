package app.archive2

/**
 * Replies and follow-ups that the feature handlers post back (to the main thread, or to a
 * handler's executor). The kind picks the role; first, second and third hold what that role
 * takes, in the order its creator passes them.
 */
class MainThreadCallback(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            else -> throw IllegalArgumentException("Unknown callback kind $kind")
        }
    }
}
