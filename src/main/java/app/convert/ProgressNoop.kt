/*
 * Accepts phase, completed and total progress values and discards them.
 */
package app.convert

/** 忽略进度回调的空实现。 */
class ProgressNoop : (String, Int, Int) -> Unit {
    override fun invoke(phase: String, completed: Int, total: Int) = Unit
}
