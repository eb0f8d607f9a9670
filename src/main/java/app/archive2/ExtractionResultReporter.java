package app.archive2;

import java.util.List;

public final class ExtractionResultReporter implements D2.a_2 {
  public final i2.j_2 reporter;
  public final boolean cancelled;
  public final ExtractionHandler state;
  public final Exception error;
  public final char[] password;
  public final String outputPath;
  public final boolean residual;

  public ExtractionResultReporter(i2.j_2 reporter, boolean cancelled, ExtractionHandler state, Exception error, char[] password, String outputPath, boolean residual) {
    this.reporter = reporter;
    this.cancelled = cancelled;
    this.state = state;
    this.error = error;
    this.password = password;
    this.outputPath = outputPath;
    this.residual = residual;
  }

  @Override
  public final Object invoke() {
    final String code;
    // Cancellation wins over any error.
    if (cancelled) {
      code = "cancelled";
    } else {
      // the error together with its chain of causes
      final List causes = L2.h_2.N(L2.h_2.M(L2.h_2.K(new L2.l_2(2), error)));
      String classified = null;
      // A j3.c anywhere in the chain means password_required, ahead of every other check.
      for (Object cause : causes) {
        if (cause instanceof j3.c) {
          classified = "password_required";
          break;
        }
      }
      if (classified == null) {
        for (Object cause : causes) {
          // z0.d counts only when no password was given. Any match without a password still
          // reports password_required rather than wrong_password.
          if ((cause instanceof a3.b && ((a3.b) cause).a == a3.a_2.WRONG_PASSWORD)
              || cause instanceof z0.g
              || (password == null && cause instanceof z0.d)) {
            classified = password == null ? "password_required" : "wrong_password";
            break;
          }
        }
      }
      code = classified == null ? "extraction_failed" : classified;
    }

    // outputPath must not be null. The note is appended only when residual is set.
    final var message = outputPath.concat(residual ? "。部分输出或备份无法清理，请检查输出目录" : "");

    reporter.b(code, message, s2.v.n(new r2.f("residual", residual)));

    return r2.k_2.a;
  }
}
