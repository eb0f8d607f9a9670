package app.archive2;

import java.io.Serializable;
import java.util.LinkedHashMap;

public final class CompressionFailureCallback implements D2.a_2 {
  public final int kind;
  public final Object task;
  public final Serializable cause;

  public CompressionFailureCallback(Object task, Serializable cause, int kind) {
    this.kind = kind;
    this.task = task;
    this.cause = cause;
  }

  @Override
  public final Object invoke() {
    // kind 0 needs a PendingCompression and an Exception. A fixed message replaces a null
    // getMessage(). Other kinds need an i2.j_2 and a LinkedHashMap.
    switch (kind) {
      default -> {
        ((i2.j_2) task).c((LinkedHashMap) cause);
        return r2.k_2.a;
      }
      case 0 -> {
        final String message = ((Exception) cause).getMessage();
        ((PendingCompression)task).result.b("compression_failed", message == null ? "压缩失败，请检查文件后重试" : message, null);
        return r2.k_2.a;
      }
    }
  }
}
