package app.archive2;

import java.util.Map;

public final class MapResultCallback implements D2.a_2 {
  public final int kind;
  public final i2.j_2 reporter;
  public final Object result;

  public MapResultCallback(i2.j_2 reporter, Map result, int kind) {
    this.kind = kind;
    this.reporter = reporter;
    this.result = result;
  }

  @Override
  public final Object invoke() {
    // Every kind forwards result to reporter.c in the same way.
    switch (kind) {
      case 9 -> {
        reporter.c(result);
        return r2.k_2.a;
      }
      case 8, 7 -> {
        reporter.c(result);
        return r2.k_2.a;
      }
      case 6, 5, 3, 2, 1, 0 -> {
        reporter.c(result);
        return r2.k_2.a;
      }
      default -> {
        reporter.c(result);
        return r2.k_2.a;
      }
    }
  }
}
