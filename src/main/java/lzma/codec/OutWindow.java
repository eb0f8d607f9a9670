/*
 * Circular output window for an LZ decoder. copyMatch repeats bytes that start distance+1 back
 * from pos, wrapping past the window start if needed. The part of the match that does not fit
 * before dictLimit is left in remainingLen. validLength counts the bytes written, and a distance
 * reaching past them throws CorruptedInputException.
 */
package lzma.codec;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.CorruptedInputException;

public final class OutWindow {
  public final byte[] window;
  public final int windowSize;
  public int pendingMatchLen = 0;

  public int pos = 0, validLength = 0, dictLimit = 0, remainingLen = 0, distance = 0;

  public OutWindow(int windowSize, ArrayCache allocator) {
    this.windowSize = windowSize;
    window = allocator.getByteArray(windowSize, false);
  }

  public void copyMatch(int distance, int length) throws CorruptedInputException {
    // distance < validLength
    if (distance < 0 || distance >= validLength) throw new CorruptedInputException();
    // Copies only up to dictLimit now; the rest stays in remainingLen.
    int currentLen = Math.min(dictLimit - pos, length);
    this.remainingLen = length - currentLen;
    this.distance = distance;
    int start = pos - distance - 1;
    // Source lies before index 0, so copying starts from the window's end. Example: windowSize
    // 100, pos 3, distance 9 gives start -7, which becomes 93, and copies at most 7 bytes.
    if (start < 0) {
      final int tailLength = Math.min(windowSize - (start += windowSize), currentLen);
      System.arraycopy(window, start, window, pos, tailLength);
      pos += tailLength;
      if ((currentLen -= tailLength) == 0) return;
      start = 0;
    }
    do {
      // Limiting each chunk to pos - start lets overlapping matches repeat their pattern. With
      // distance 0 the chunks grow 1, 2, 4 and so on.
      final int chunkLength = Math.min(currentLen, pos - start);
      final int endPos = pos;
      System.arraycopy(window, start, window, endPos, chunkLength);
      pos = endPos + chunkLength;
      currentLen -= chunkLength;
    } while (currentLen > 0);
    if (validLength < pos) validLength = pos;
  }
}
