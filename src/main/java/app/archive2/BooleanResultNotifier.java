/*
 * When run, hands the stored boolean to the stored callback. Every kind value takes the same call,
 * so kind does not change the outcome.
 */
package app.archive2;

import kotlin.jvm.functions.Function1;

public final class BooleanResultNotifier implements Runnable {
  public final int kind;
  public final Function1 callback;
  public final boolean value;

  public BooleanResultNotifier(Function1 callback, boolean value, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.value = value;
  }

  public final void run() {
    switch (kind) {
      case 6, 5, 4, 3, 2, 1 -> callback.invoke(value);
      default -> callback.invoke(value);
    }
  }
}
