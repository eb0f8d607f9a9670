/*
 * Adapts a two-argument progress callback to owner.postProgress for one task, forwarding the done
 * count, zero, the task id and the string "converting".
 */
package app.encoding;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ProgressCallback implements Function2<Object, Object, Object> {
   public final ConversionPlugin owner;
   public final String taskId;

   public ProgressCallback(ConversionPlugin owner, String taskId) {
      this.owner = owner;
      this.taskId = taskId;
   }

   @Override
   public final Object invoke(Object done, Object total) {
      // Both arguments must be Long; a null or another type throws here.
      long doneValue = (Long)done;
      ((Long)total).longValue();
      this.owner.postProgress(doneValue, 0L, this.taskId, "converting");
      return Unit.INSTANCE;
   }
}
