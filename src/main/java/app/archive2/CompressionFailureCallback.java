package app.archive2;

import io.flutter.plugin.common.MethodChannel;
import java.util.LinkedHashMap;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CompressionFailureCallback implements Function0<Object> {
  public final int kind;
  public final Object task;
  public final Object cause;

  public CompressionFailureCallback(Object task, Object cause, int kind) {
    this.kind = kind;
    this.task = task;
    this.cause = cause;
  }

  @Override
  public final Object invoke() {
    // kind 0 needs a PendingCompression and an Exception. A fixed message replaces a null
    // getMessage(). Other kinds need a MethodChannel.Result and a LinkedHashMap.
    switch (kind) {
      default -> {
        ((MethodChannel.Result) task).success((LinkedHashMap) cause);
        return Unit.INSTANCE;
      }
      case 0 -> {
        final String message = ((Exception) cause).getMessage();
        ((PendingCompression)task).result.error("compression_failed", message == null ? "压缩失败，请检查文件后重试" : message, null);
        return Unit.INSTANCE;
      }
    }
  }
}
