// Stand-in for AndroidX lifecycle's androidx.lifecycle.DispatchQueue: only enqueue, and the body of the
// lambda that dispatchAndEnqueue posts (kept under the name the code calls, a).
package androidx.lifecycle;

import java.util.ArrayDeque;
import java.util.Queue;

public final class DispatchQueue {
    private final Queue<Runnable> queue = new ArrayDeque<>();

    public static void a(DispatchQueue dispatchQueue, Runnable runnable) {
        dispatchQueue.enqueue(runnable);
    }

    /** Queues the runnable, then runs the queue in order. */
    private void enqueue(Runnable runnable) {
        // AndroidX holds runnables while the queue is paused; this stub never pauses and runs them
        // at once.
        queue.offer(runnable);
        Runnable next;
        while ((next = queue.poll()) != null) {
            next.run();
        }
    }
}
