// Stand-in for the unidentified worker-pool code that app.archive2.TaskRunnable kind 26 drives: the idle
// and busy workers, the index of tasks by id, and the pool's own dispatch of a worker.
package app.workers

import app.tasks.Worker

abstract class WorkerPool {
    val idleWorkers = HashSet<Worker>()
    val busyWorkers = HashSet<Worker>()
    val taskIndex = HashMap<Any?, Any?>()

    abstract fun dispatch(worker: Worker)
}
