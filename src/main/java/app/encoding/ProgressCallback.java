package app.encoding;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ProgressCallback implements Function2<Object, Object, Object> {
   public final ConversionPlugin owner;
   public final String operation;

   public ProgressCallback(ConversionPlugin owner, String operation) {
      this.owner = owner;
      this.operation = operation;
   }

   @Override
   public final Object invoke(Object done, Object total) {
      // Both values must be Long; null or another type throws.
      long doneValue = (Long)done;
      ((Long)total).longValue();
      // The second argument is always 0, whatever total is.
      this.owner.postProgress(doneValue, 0L, this.operation, "converting");
      return Unit.INSTANCE;
   }
}
