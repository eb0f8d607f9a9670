// Stand-in for the unidentified worker-pool code that app.archive2.TaskRunnable kinds 25 and 26 drive: a
// task, its action, its owner (whose value is the owner's TaskState) and its id.
package app.tasks

class WorkerTask(val action: Runnable, val owner: Lazy<TaskState>?, private val id: Any?) {
    fun id(): Any? = id
}
