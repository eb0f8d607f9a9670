/*
 * Runnable that carries one progress snapshot. When run, it fetches the handler's event sink at
 * that moment, not at construction. If a sink exists, it emits a map with the keys progress,
 * processedBytes, totalBytes, currentFileName and status.
 */
package app.archive2;

import kotlin.Pair;
import kotlin.collections.MapsKt;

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
    // With no sink attached, the snapshot is dropped and nothing is queued.
    if (eventSink != null) eventSink.success(MapsKt.mapOf(new Pair[] {
        new Pair("progress", progress),
        new Pair("processedBytes", processedBytes),
        new Pair("totalBytes", totalBytes),
        new Pair("currentFileName", currentFileName),
        new Pair("status", status)
    }));
  }
}
