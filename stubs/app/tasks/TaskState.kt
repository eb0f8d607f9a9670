// Stand-in for the unidentified worker-pool code that app.archive2.TaskRunnable kind 26 drives: the state
// of a task's owner.
package app.tasks

interface TaskState {
    fun isActive(): Boolean
}
