/*
 * Holds one progress event and, when run, builds a map of task id, phase, done and total, stores
 * it as the plugin's lastEvent and sends it to the plugin's EventSink if one is set.
 */
package app.encoding;

import java.util.Map;

import io.flutter.plugin.common.EventChannel.EventSink;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ProgressReportTask implements Runnable {
   public final ConversionPlugin plugin;
   public final String taskId;
   public final String phase;
   public final long done;
   public final long total;

   public ProgressReportTask(ConversionPlugin plugin, String taskId, String phase, long done, long total) {
      this.plugin = plugin;
      this.taskId = taskId;
      this.phase = phase;
      this.done = done;
      this.total = total;
   }

   @Override
   public final void run() {
      // Nothing is recorded or emitted once the plugin is disposed.
      if(!plugin.disposed) {
         // lastEvent is recorded even when no sink is attached, before the sink is checked.
         Map event = (Map)(plugin.lastEvent = MapsKt.mapOf(new Pair[]{new Pair("taskId", taskId), new Pair("phase", phase), new Pair("done", Long.valueOf(done)), new Pair("total", Long.valueOf(total))}));

         try {
            EventSink sink = plugin.eventSink;
            if(sink != null) {
               sink.success(event);
               return;
            }
         } catch (Throwable ignored) {
            // Sink failures are ignored, not propagated.
         }

      }
   }
}
