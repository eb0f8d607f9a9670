/*
 * When invoked, reports how a pending compression ended through its result, chosen by kind. Kind 0
 * answers success with the map {cancelled: true}, 1 sends the size_limit_exceeded error, and any
 * other value sends unknown_file_size. Every arm returns Unit.
 */
package app.archive2;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class ArchiveSizeCallback implements Function0<Object> {
  public final int kind;
  public final PendingCompression pending;

  public ArchiveSizeCallback(PendingCompression pending, int kind) {
    this.kind = kind;
    this.pending = pending;
  }
  @Override
  public final Object invoke() {
    switch (kind) {
      case 1 -> {
        pending.result.error("size_limit_exceeded", "所选文件总大小不能超过 2 GB", null);
        return Unit.INSTANCE;
      }
      // The arms of a switch are not tried in order, so this default still catches only values
      // other than 0 and 1.
      default -> {
        pending.result.error("unknown_file_size", "TAR.GZ 需要文件提供方返回准确大小，请重新选择本机文件", null);
        return Unit.INSTANCE;
      }
      case 0 -> {
        pending.result.success(MapsKt.mapOf(new Pair<>("cancelled", true)));
        return Unit.INSTANCE;
      }
    }
  }
}
