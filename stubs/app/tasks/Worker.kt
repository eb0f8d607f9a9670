// Stand-in for the unidentified worker-pool code that app.archive2.TaskRunnable kinds 25 and 26 drive
// (no class of the tree or of a served library matches): a worker, its current task and the hook run
// when a task is assigned.
package app.tasks

class Worker(val onTaskAssigned: Runnable) {
    var currentTask: WorkerTask? = null
}
