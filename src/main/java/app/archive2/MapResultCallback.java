/*
 * Deferred callback that, when invoked, passes a stored map to a MethodChannel result as its
 * success value and returns Unit.
 */
package app.archive2;

import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MapResultCallback implements Function0<Object> {
  public final int kind;
  public final MethodChannel.Result reporter;
  /**
   * Declared as Object, but the only assignment is the constructor's Map argument, so success
   * receives that map unchanged.
   */
  public final Object result;

  /**
   * kind is stored but has no effect on what invoke sends.
   */
  public MapResultCallback(MethodChannel.Result reporter, Map result, int kind) {
    this.kind = kind;
    this.reporter = reporter;
    this.result = result;
  }

  @Override
  public final Object invoke() {
    // Every kind forwards result to reporter.success in the same way.
    switch (kind) {
      case 9 -> {
        reporter.success(result);
        return Unit.INSTANCE;
      }
      case 8, 7 -> {
        reporter.success(result);
        return Unit.INSTANCE;
      }
      case 6, 5, 3, 2, 1, 0 -> {
        reporter.success(result);
        return Unit.INSTANCE;
      }
      default -> {
        reporter.success(result);
        return Unit.INSTANCE;
      }
    }
  }
}
