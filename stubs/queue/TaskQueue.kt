// Stand-in for the unidentified task queue that app.tasks.TaskRunner kind 11 drains (no class of the
// tree or of a served library matches): its tasks, run head first, and the blocker that stops the run.
package queue

class TaskQueue {
    val tasks = mutableListOf<Task>()
    var blocker: Any? = null

    class Task(val runnable: Runnable)
}
