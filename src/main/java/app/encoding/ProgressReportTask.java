package app.encoding;

import java.util.Map;

import core.KeyValue;
import plugin.EventSink;
import util.MapUtils;

public final class ProgressReportTask implements Runnable {
   public final ConversionPlugin task;
   public final String taskId;
   public final String phase;
   public final long done;
   public final long total;

   public ProgressReportTask(ConversionPlugin task, String taskId, String phase, long done, long total) {
      this.task = task;
      this.taskId = taskId;
      this.phase = phase;
      this.done = done;
      this.total = total;
   }

   @Override
   public final void run() {
      ConversionPlugin task = this.task;
      String taskId = this.taskId;
      String phase = this.phase;
      long done = this.done;
      long total = this.total;
      // Nothing is recorded or emitted once the task is cancelled.
      if(!task.cancelled) {
         // The event is stored as lastEvent before emitting, so it is kept even without a sink.
         Map event = (Map)(task.lastEvent = MapUtils.toMap(new KeyValue[]{new KeyValue("taskId", taskId), new KeyValue("phase", phase), new KeyValue("done", Long.valueOf(done)), new KeyValue("total", Long.valueOf(total))}));

         try {
            EventSink sink = task.eventSink;
            if(sink != null) {
               sink.emit(event);
               return;
            }
         } catch (Throwable e) {
            // Sink failures are reported, not propagated.
            MapUtils.report(e);
         }

      }
   }
}
