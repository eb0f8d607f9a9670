package app.archive2;

/**
 * Snapshot of progress values, posted as a five-key map. Nothing is sent while eventSink is null.
 */
public final class ProgressNotifier implements Runnable {
  public final double progress;
  public final long processedBytes, totalBytes;
  public final String currentFileName, status;
  public final ArchiveToolsHandler handler;

  public ProgressNotifier(ArchiveToolsHandler handler, double progress,
                          long processedBytes, long totalBytes,
                          String currentFileName, String status) {
    this.handler = handler;
    this.progress = progress;
    this.processedBytes = processedBytes;
    this.totalBytes = totalBytes;
    this.currentFileName = currentFileName;
    this.status = status;
  }

  public void run() {
    final var eventSink = handler.getEventSink();
    if (eventSink != null) eventSink.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {
        new kotlin.Pair("progress", progress),
        new kotlin.Pair("processedBytes", processedBytes),
        new kotlin.Pair("totalBytes", totalBytes),
        new kotlin.Pair("currentFileName", currentFileName),
        new kotlin.Pair("status", status)
    }));
  }
}
