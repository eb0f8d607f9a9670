/*
 * Hashes the four bytes at a position into three indexes and records positions in three head
 * tables. The first table has 1024 slots, the second 65536, and the third a size derived from the
 * dictionary. storeHashPos writes at the indexes that the last updateHash left, so updateHash must
 * run first for each position.
 */
package lzma.codec;

import org.tukaani.xz.ArrayCache;

public final class BinTreeMatchFinder {
  public final int[] table1;
  public final int[] table2;
  public final int[] table3;
  public int hashIndex1 = 0;
  public int hashIndex2 = 0;
  public int hashIndex3 = 0;
  public final int hashSize;
  public final int cyclicSizeMask;

  /**
   * Standard reflected CRC-32 lookup table for polynomial 0xEDB88320, used here only to spread
   * byte values.
   */
  public static final int[] CRC_TABLE = new int[256];
  static {
    for (int i = 0; i < 256; ++i) {
      int r = i;

      for (int j = 0; j < 8; ++j) r = (r & 1) != 0 ? (r >>> 1) ^ 0xEDB88320 : r >>> 1;

      CRC_TABLE[i] = r;
    }
  }

  public BinTreeMatchFinder(int dictionarySize, ArrayCache allocator) {
    table1 = allocator.getIntArray(1024, true);
    table2 = allocator.getIntArray(65536, true);

    // Sizes the third table: fill all bits below the top bit of dictionarySize-1, halve, force at
    // least 0xFFFF, and halve again above 2^24. For a 1 MiB dictionary: 0xFFFFF, then 0x7FFFF, so
    // hashSize is 524288.
    int h = dictionarySize - 1;
    h |= h >>> 1;
    h |= h >>> 2;
    h |= h >>> 4;
    h |= h >>> 8;
    h >>>= 1;
    h |= 0xFFFF;
    if (h > (1 << 24)) h >>>= 1;

    hashSize = h + 1;

    table3 = allocator.getIntArray(hashSize, true);

    // h has all low bits set, so masking with it keeps hashIndex3 below hashSize.
    cyclicSizeMask = h;
  }

  public void updateHash(int readPos, byte[] bufferIn) {
    // Reads bytes readPos to readPos+3, so at least four bytes must follow readPos.
    int temp = CRC_TABLE[bufferIn[readPos] & 0xFF] ^ (bufferIn[readPos + 1] & 0xFF);

    hashIndex1 = (temp & (1024 - 1));

    temp ^= (bufferIn[readPos + 2] & 0xFF) << 8;
    hashIndex2 = temp & (65536 - 1);

    temp ^= CRC_TABLE[bufferIn[readPos + 3] & 0xFF] << 5;
    hashIndex3 = temp & cyclicSizeMask;
  }

  public void storeHashPos(int nowPos) {
    table1[hashIndex1] = nowPos;
    table2[hashIndex2] = nowPos;
    table3[hashIndex3] = nowPos;
  }
}
