/*
 * Sliding-window match finder for LZ encoding. fillWindow copies input into buffer, sliding old
 * bytes down once readPos nears the end. Each step advances readPos, nowPos and cyclicPos, then
 * hashes the next four bytes. The position is either linked into a hash chain or inserted into a
 * binary tree kept in distances. flushPending replays positions deferred for lack of lookahead.
 * Positions are absolute ints that are renormalized before they overflow.
 */
package lzma.codec;

import app.plugin.AppUtils;

public final class LzEncoder {
  public final byte[] buffer;
  public final int bufferSize;
  public final int keepSizeBefore, keepSizeAfter;

  public final int matchLenMax;

  public int readPos = -1;
  public int writePos;

  public int pendingLen;

  public int posLimit = -1;
  public boolean finishing = false;
  public int cyclicPos;
  public int cyclicSize;
  public int nowPos;

  public BinTreeMatchFinder matchFinder;
  public H1.b bitTree;

  public final int niceLen;
  public int depthLimit;

  public int[] distances;

  // 0 selects the binary tree, any other value the hash chain
  public int mode;

  /**
   * Shifts stored positions down by the offset; entries at or below it become 0. With offset 100,
   * an entry of 150 becomes 50 and 80 becomes 0.
   */
  public static void normalizeArray(int[] array, int itemCount, int normalizationOffset) {
    for (int i = 0; i < itemCount; ++i) {
      if (array[i] <= normalizationOffset) array[i] = 0;
      else array[i] -= normalizationOffset;
    }
  }

  /**
   * sourceIn is read from offset readPosLimit. Returns the bytes actually copied, which is fewer
   * than availableIn when the buffer is full.
   */
  public int fillWindow(int readPosLimit, int availableIn, byte[] sourceIn) {
    int moveOffset;
    if (readPos >= bufferSize - keepSizeAfter) {
      // Keeps keepSizeBefore bytes behind the next read position, aligned down to 16. With readPos
      // 1000 and keepSizeBefore 200: 801 & ~15 = 800.
      moveOffset = ((readPos + 1 - keepSizeBefore) & ~15);
      System.arraycopy(buffer, moveOffset, buffer, 0, writePos - moveOffset);
      readPos -= moveOffset;
      posLimit -= moveOffset;
      writePos -= moveOffset;
    }

    int copySize = Math.min(availableIn, bufferSize - writePos);
    System.arraycopy(sourceIn, readPosLimit, buffer, writePos, copySize);
    writePos += copySize;

    // posLimit is the last position that still has keepSizeAfter bytes of lookahead.
    if (writePos >= keepSizeAfter) posLimit = writePos - keepSizeAfter;

    flushPending();

    return copySize;
  }

  // Moves to the next position; returns the bytes available there, or 0 if the move was left pending
  public int nextNormalBit() {
    final int AVAILABLE = advanceReadPos(niceLen);
    if (AVAILABLE != 0) {
      // Before nowPos overflows, every stored position is lowered by MAX_VALUE - cyclicSize.
      // nowPos drops back to cyclicSize, and positions older than the window turn into 0.
      if (++nowPos == Integer.MAX_VALUE) {
        final int CYCLIC_SIZE = this.cyclicSize;
        final int NORMALIZATION_OFFSET = Integer.MAX_VALUE - CYCLIC_SIZE;
        final int[] T1 = matchFinder.table1;
        normalizeArray(T1, 1024, NORMALIZATION_OFFSET);
        final int[] T2 = matchFinder.table2;
        normalizeArray(T2, 65536, NORMALIZATION_OFFSET);
        final int[] T3 = matchFinder.table3;
        normalizeArray(T3, matchFinder.hashSize, NORMALIZATION_OFFSET);
        // The tree keeps two child slots per cyclic position, hence twice cyclicSize entries.
        normalizeArray(distances, CYCLIC_SIZE * 2, NORMALIZATION_OFFSET);

        nowPos -= NORMALIZATION_OFFSET;
      }

      if (++cyclicPos == cyclicSize) cyclicPos = 0;
    }

    return AVAILABLE;
  }

  // Same as nextNormalBit, but needs only 4 bytes and normalizes the chain of cyclicSize entries
  public int nextShortBit() {
    final int AVAILABLE = advanceReadPos(4);
    if (AVAILABLE != 0) {
      if (++nowPos == Integer.MAX_VALUE) {
        final int CYCLIC_SIZE = this.cyclicSize;
        final int NORMALIZATION_OFFSET = Integer.MAX_VALUE - CYCLIC_SIZE;
        final int[] T1 = matchFinder.table1;
        normalizeArray(T1, 1024, NORMALIZATION_OFFSET);
        final int[] T2 = matchFinder.table2;
        normalizeArray(T2, 65536, NORMALIZATION_OFFSET);
        final int[] T3 = matchFinder.table3;
        normalizeArray(T3, matchFinder.hashSize, NORMALIZATION_OFFSET);
        normalizeArray(distances, CYCLIC_SIZE, NORMALIZATION_OFFSET);

        nowPos -= NORMALIZATION_OFFSET;
      }

      if (++cyclicPos == cyclicSize) cyclicPos = 0;
    }

    return AVAILABLE;
  }

  /**
   * Byte backwardsOffset behind readPos, as an unsigned value 0..255.
   */
  public int peekByte(int backwardsOffset) {
    return buffer[readPos - backwardsOffset] & 0xFF;
  }

  public int peekMatchByte(int fixedPosOffset, int backwardsOffset) {
    return buffer[readPos + fixedPosOffset - backwardsOffset] & 0xFF;
  }

  /**
   * readPos always advances. If fewer than readLimit bytes follow, the position is counted as
   * pending and 0 is returned, unless finishing with at least 4 bytes left. Example: writePos 10,
   * readPos 5→6 gives 4 available; with readLimit 32 that is pending, but when finishing 4 is
   * returned.
   */
  public int advanceReadPos(int readLimit) {
    int availableIn = writePos - ++readPos;
    if (availableIn < readLimit && (availableIn < 4 || !finishing)) {
      ++pendingLen;
      availableIn = 0;
    }

    return availableIn;
  }

  /**
   * Processes pendingIncrement positions. Positions that come back 0 are skipped, having been
   * counted as pending again.
   */
  public void encodePending(int pendingIncrement) {
    switch (mode) {
      default -> {
        while (pendingIncrement-- > 0) {
          final int LEN = nextShortBit();
          if (LEN != 0) {
            matchFinder.updateHash(readPos, buffer);
            final int PENDING_POS_POINTER = cyclicPos;
            final int TABLE3_POS = matchFinder.hashIndex3;
            final int[] T3 = matchFinder.table3;
            // The old head must be read before storeHashPos overwrites it; it becomes this
            // position's chain link.
            final int PREVIOUS_POS = T3[TABLE3_POS];
            distances[PENDING_POS_POINTER] = PREVIOUS_POS;
            matchFinder.storeHashPos(nowPos);
          }
        }
      }
      case 0 -> {
        while (pendingIncrement-- > 0) {
          int LEN = nextNormalBit();
          // Tree insertion compares at most niceLen bytes.
          if (LEN < niceLen) {
            if (LEN == 0) continue;
          } else LEN = niceLen;

          final int READ_POS = readPos;
          matchFinder.updateHash(READ_POS, buffer);
          final int TABLE3_POS = matchFinder.hashIndex3;
          final int[] T3 = matchFinder.table3;
          // The previous head of the hash bucket is the first candidate node for the tree walk.
          final int PREVIOUS_POS = T3[TABLE3_POS];
          matchFinder.storeHashPos(nowPos);

          updateTree(LEN, PREVIOUS_POS);
        }
      }
    }
  }

  /**
   * Inserts nowPos into the binary tree as the new root. leftPos and rightPos are the child slots
   * still waiting for a node. Each candidate goes to one side by its first differing byte, and the
   * walk continues into its opposite child. The walk stops when depth runs out or a candidate lies
   * a full cycle or more behind, and then both open slots are set to 0.
   */
  public void updateTree(final int niceLenLimit, int previousPos) {
    final int CYCLIC_POS = cyclicPos;
    int depth = depthLimit;

    int poppedLenLeft = 0, poppedLenRight = 0;
    int leftPos = (CYCLIC_POS << 1) + 1;
    int rightPos = CYCLIC_POS << 1;

    while (true) {
      // An empty table slot holds 0, and nowPos is at least cyclicSize + 1, so DELTA >= cyclicSize
      // ends the walk on it.
      final int DELTA = nowPos - previousPos;

      if (depth-- == 0 || DELTA >= cyclicSize) {
        distances[leftPos] = distances[rightPos] = 0;
        return;
      }

      final int CYCLIC_DELTA = CYCLIC_POS - DELTA;
      // index of the tree node pair of the candidate, wrapping around the cyclic buffer
      final int CYCLIC_OFFSET = (CYCLIC_DELTA + (DELTA <= CYCLIC_POS ? 0 : cyclicSize)) << 1;

      // Every node under the current slots already shares at least the shorter of the two side
      // prefixes, so comparison starts there.
      int poppedLen = Math.min(poppedLenLeft, poppedLenRight);
      final int READ_POS = readPos;
      final byte[] BUFFER = buffer;

      if (BUFFER[READ_POS + poppedLen - DELTA] == BUFFER[READ_POS + poppedLen]) {
        ++poppedLen;
        poppedLen = AppUtils.commonPrefixLength(BUFFER, READ_POS, DELTA, poppedLen, niceLenLimit);
        // A full-length match replaces the candidate: the new node takes over its two children and
        // the candidate drops out.
        if (poppedLen == niceLenLimit) {
          final int[] distances = this.distances;
          distances[rightPos] = distances[CYCLIC_OFFSET];
          distances[leftPos] = distances[CYCLIC_OFFSET + 1];
          break;
        }
      }

      // The candidate's byte is smaller, so it fills the right slot and the walk continues into
      // its second child.
      if ((BUFFER[READ_POS + poppedLen - DELTA] & 0xFF) < (BUFFER[READ_POS + poppedLen] & 0xFF)) {
        final int[] distances = this.distances;
        distances[rightPos] = previousPos;
        previousPos = distances[CYCLIC_OFFSET + 1];
        rightPos = CYCLIC_OFFSET + 1;
        poppedLenRight = poppedLen;
      } else {
        final int[] distances = this.distances;
        distances[leftPos] = previousPos;
        previousPos = distances[CYCLIC_OFFSET];
        leftPos = CYCLIC_OFFSET;
        poppedLenLeft = poppedLen;
      }
    }
  }

  public LzEncoder(int dictionarySize, int extraSizeBefore, int extraSizeAfter,
                   int niceLen, int depthLimit, T4.b allocator, int mode) {
    this(dictionarySize, extraSizeBefore, extraSizeAfter, niceLen, allocator);
    this.mode = mode;

    // Mode 1 gives one link per position and a default depth of niceLen/4 + 4. Other modes give
    // two child slots and a default of niceLen/2 + 16. For niceLen 64 the defaults are 20 and 48.
    switch (mode) {
      case 1 -> {
        cyclicPos = -1;
        matchFinder = new BinTreeMatchFinder(dictionarySize, allocator);
        cyclicSize = dictionarySize + 1;
        distances = allocator.b(cyclicSize, false);
        // Starting nowPos at cyclicSize keeps the zeros in fresh tables out of match range.
        nowPos = cyclicSize;
        bitTree = new H1.b(niceLen - 1, 1);

        this.depthLimit = depthLimit > 0 ? depthLimit : niceLen / 4 + 4;
      }
      default -> {
        cyclicPos = -1;
        cyclicSize = dictionarySize + 1;
        nowPos = cyclicSize;
        matchFinder = new BinTreeMatchFinder(dictionarySize, allocator);
        distances = allocator.b(cyclicSize * 2, false);
        bitTree = new H1.b(niceLen - 1, 1);

        this.depthLimit = depthLimit > 0 ? depthLimit : niceLen / 2 + 16;
      }
    }
  }

  /**
   * keepSizeAfter reserves 273 bytes, the same as matchLenMax. The buffer adds slack of min(dict/2
   * + 256 KiB, 512 MiB). For an 8 MiB dictionary with no extras: 8388608 + 273 + 4456448 =
   * 12845329 bytes.
   */
  public LzEncoder(int dictionarySize, int extraSizeBefore, int extraSizeAfter, int niceLen, T4.b allocator) {
    final int _KEEP_SIZE_BEFORE = keepSizeBefore = extraSizeBefore + dictionarySize;
    final int KEEP_SIZE_AFTER = keepSizeAfter = extraSizeAfter + 273;

    final int _BUFFER_SIZE = bufferSize = _KEEP_SIZE_BEFORE + KEEP_SIZE_AFTER + Math.min(dictionarySize / 2 + (256 << 10), 512 << 20);

    buffer = allocator.a(_BUFFER_SIZE);

    matchLenMax = 273;
    this.niceLen = niceLen;
  }

  public void flushPending() {
    // Replays only once enough lookahead exists. pendingLen is cleared first because the replay
    // can count positions as pending again.
    if (pendingLen > 0 && readPos < posLimit) {
      int pendingLen = this.pendingLen;
      readPos -= pendingLen;
      this.pendingLen = 0;
      encodePending(pendingLen);
    }
  }

  /**
   * Returns distances, the three hash tables and the buffer to the allocator. Both branches
   * release the same arrays.
   */
  public void saveState(T4.b allocator) {
    switch (mode) {
      case 0 -> {
        allocator.d(distances);
        allocator.d(matchFinder.table3);
        allocator.d(matchFinder.table2);
        allocator.d(matchFinder.table1);

        allocator.c(buffer);
      }
      default -> {
        allocator.d(distances);
        allocator.d(matchFinder.table3);
        allocator.d(matchFinder.table2);
        allocator.d(matchFinder.table1);

        allocator.c(buffer);
      }
    }
  }
}
