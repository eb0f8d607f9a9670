/*
 * Holds the fixed total byte count of a compression job plus two mutable counters: bytes processed
 * and the time of the last progress report. Equality, hash and string form all read all three
 * fields, so changing a counter also changes hashCode and equals.
 */
package app.archive2;

public final class CompressionProgressTracker {
  public final long totalBytes;
  /**
   * Both counters start at 0 and are public, so callers update them directly.
   */
  public long processedBytes = 0, lastProgressTime = 0;

  public CompressionProgressTracker(long totalBytes) {
    this.totalBytes = totalBytes;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof CompressionProgressTracker)) return false;
    final CompressionProgressTracker that = (CompressionProgressTracker) obj;
    return this.totalBytes == that.totalBytes && this.processedBytes == that.processedBytes && this.lastProgressTime == that.lastProgressTime;
  }

  @Override
  public final int hashCode() {
    // Folds the three hashes as (total * 31 + processed) * 31 + lastProgressTime. Overflow simply
    // wraps.
    return Long.hashCode(lastProgressTime) + (Long.hashCode(processedBytes) + Long.hashCode(totalBytes) * 31) * 31;
  }

  @Override
  public final String toString() {
    return "CompressionProgressTracker(totalBytes=" + this.totalBytes + ", processedBytes=" + this.processedBytes + ", lastProgressTime=" + this.lastProgressTime + ")";
  }
}
