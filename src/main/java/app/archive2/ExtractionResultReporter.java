package app.archive2;

import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.exception.WrongPasswordException;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;
import net.lingala.zip4j.exception.ZipException;
import org.apache.commons.compress.PasswordRequiredException;

public final class ExtractionResultReporter implements Function0<Object> {
  public final MethodChannel.Result result;
  public final boolean cancelled;
  public final ExtractionHandler handler;
  public final Exception error;
  public final char[] password;
  public final String errorMessage;
  public final boolean residual;

  public ExtractionResultReporter(MethodChannel.Result result, boolean cancelled, ExtractionHandler handler, Exception error, char[] password, String errorMessage, boolean residual) {
    this.result = result;
    this.cancelled = cancelled;
    this.handler = handler;
    this.error = error;
    this.password = password;
    this.errorMessage = errorMessage;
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
      final List causes = SequencesKt.toList(SequencesKt.<Throwable>generateSequence(error, Throwable::getCause));
      String classified = null;
      // A PasswordRequiredException anywhere in the chain means password_required, ahead of every other check.
      for (Object cause : causes) {
        if (cause instanceof PasswordRequiredException) {
          classified = "password_required";
          break;
        }
      }
      if (classified == null) {
        for (Object cause : causes) {
          // InitDeciphererFailedException counts only when no password was given. Any match without a password still
          // reports password_required rather than wrong_password.
          if ((cause instanceof ZipException && ((ZipException) cause).getType() == ZipException.Type.WRONG_PASSWORD)
              || cause instanceof WrongPasswordException
              || (password == null && cause instanceof InitDeciphererFailedException)) {
            classified = password == null ? "password_required" : "wrong_password";
            break;
          }
        }
      }
      code = classified == null ? "extraction_failed" : classified;
    }

    // errorMessage must not be null. The note is appended only when residual is set.
    final var message = errorMessage.concat(residual ? "。部分输出或备份无法清理，请检查输出目录" : "");

    result.error(code, message, MapsKt.mapOf(new Pair<>("residual", residual)));

    return Unit.INSTANCE;
  }
}
