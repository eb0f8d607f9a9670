package app.task;

import java.util.Map;

import io.flutter.plugin.common.EventChannel.EventSink;
import kotlin.Pair;
import kotlin.collections.MapsKt;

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
        if (!plugin.getDisposed()) {
            // The latest progress is kept on the plugin, then pushed to the sink if one is attached.
            Map event = (Map) (plugin.pendingEvent = MapsKt.mapOf(new Pair[] {
                    new Pair("taskId", taskId),
                    new Pair("phase", phase),
                    new Pair("done", done),
                    new Pair("total", total),
                    new Pair("name", name)}));
            // A failing sink must not escape run; the throwable is dropped.
            try {
                EventSink sink = plugin.getEventSink();
                if (sink != null) {
                    sink.success(event);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
