package app.archive2;

/**
 * Snapshot of progress values, posted as a five-key map. Nothing is sent while eventSink is null.
 */
public final class ProgressNotifier implements Runnable {
  public final double progress;
  public final long processedBytes, totalBytes;
  public final String currentFileName, status;
  public final ArchiveToolsHandler callback;

  public ProgressNotifier(ArchiveToolsHandler callback, double progress,
                          long processedBytes, long totalBytes,
                          String currentFileName, String status) {
    this.callback = callback;
    this.progress = progress;
    this.processedBytes = processedBytes;
    this.totalBytes = totalBytes;
    this.currentFileName = currentFileName;
    this.status = status;
  }

  public void run() {
    final var eventSink = callback.eventSink;
    if (eventSink != null) eventSink.a(s2.v.o(new r2.f[] {
        new r2.f("progress", progress),
        new r2.f("processedBytes", processedBytes),
        new r2.f("totalBytes", totalBytes),
        new r2.f("currentFileName", currentFileName),
        new r2.f("status", status)
    }));
  }
}
