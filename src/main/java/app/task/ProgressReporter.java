package app.task;

import java.util.Map;

import events.EventSink;
import r2.f;
import s2.v;

/**
 * Each instance carries one progress snapshot, posted as given.
 */
public final class ProgressReporter implements Runnable {
    public final ImageCompressionPlugin plugin;
    public final String taskId;
    public final String phase;
    public final int done;
    public final int total;
    public final String name;

    public ProgressReporter(ImageCompressionPlugin plugin, String taskId, String phase, int done, int total, String name) {
        this.plugin = plugin;
        this.taskId = taskId;
        this.phase = phase;
        this.done = done;
        this.total = total;
        this.name = name;
    }

    @Override
    public final void run() {
        // Once disposed, nothing is stored or sent.
        if (!plugin.disposed) {
            // The latest progress is kept on the plugin, then pushed to the sink if one is attached.
            Map event = (Map) (plugin.lastProgress = v.o(new f[] {
                    new f("taskId", taskId),
                    new f("phase", phase),
                    new f("done", done),
                    new f("total", total),
                    new f("name", name)}));
            // A failing sink must not escape run; the throwable goes to v.f instead.
            try {
                EventSink sink = plugin.eventSink;
                if (sink != null) {
                    sink.send(event);
                }
            } catch (Throwable t) {
                v.f(t);
            }
        }
    }
}
