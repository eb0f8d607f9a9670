package app.archive2;

public final class ArchiveSizeCallback implements D2.a_2 {
  public final int kind;
  public final PendingCompression task;

  public ArchiveSizeCallback(PendingCompression task, int kind) {
    this.kind = kind;
    this.task = task;
  }
  @Override
  public final Object invoke() {
    // kind 1 reports the size limit, 0 a cancelled result, and any other kind the unknown-size
    // error.
    switch (kind) {
      case 1 -> {
        task.result.b("size_limit_exceeded", "所选文件总大小不能超过 2 GB", null);
        return r2.k_2.a;
      }
      default -> {
        task.result.b("unknown_file_size", "TAR.GZ 需要文件提供方返回准确大小，请重新选择本机文件", null);
        return r2.k_2.a;
      }
      case 0 -> {
        task.result.c(s2.v.n(new r2.f("cancelled", true)));
        return r2.k_2.a;
      }
    }
  }
}
