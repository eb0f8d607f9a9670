/*
 * Rewrites the 32-bit displacement after each E8 or E9 byte in place, adding the current address
 * when encoding and subtracting it when decoding. prevMask holds which of the last three bytes
 * were such candidates, and through ALLOWED and BIT_INDEX it decides whether to skip a match or
 * reconvert a result. position and prevMask persist across calls, so data must arrive in stream
 * order. Each call stops checking once fewer than five bytes remain and returns how far it got.
 */
package filter;

public final class X86BranchFilter implements Filter {

   public static final boolean[] ALLOWED = new boolean[]{true, true, true, false, true, false, false, false};
   public static final int[] BIT_INDEX = new int[]{0, 1, 2, 2, 3, 3, 3, 3};
   public int position;
   public int prevMask = 0;
   public final boolean encoder;

   public X86BranchFilter(boolean encoder) {
      this.encoder = encoder;
      this.position = 5;
   }

   @Override
   public final int filter(int offset, int length, byte[] buffer) {
      int prevPos = offset - 1;
      int end = offset + length - 5;
      int pos;

      for(pos = offset; pos <= end; ++pos) {
         // E8/E9 opcodes; prevMask records the recently seen ones.
         if((buffer[pos] & 254) == 232) {
            int distance = pos - prevPos;
            // A gap of 4 or more clears the history; otherwise the mask shifts by gap minus 1,
            // e.g. mask 1 with gap 2 becomes 2, and BIT_INDEX 1 makes the test read buffer[pos +
            // 3].
            if((distance & -4) != 0) {
               this.prevMask = 0;
            } else {
               int mask = this.prevMask << distance - 1 & 7;
               this.prevMask = mask;
               if(mask != 0 && (!ALLOWED[mask] || (buffer[pos + 4 - BIT_INDEX[mask]] & 255) == 0 || (buffer[pos + 4 - BIT_INDEX[mask]] & 255) == 255)) {
                  this.prevMask = mask << 1 | 1;
                  prevPos = pos;
                  continue;
               }
            }

            int last = pos + 4;
            byte top = buffer[last];
            if((top & 255) == 0 || (top & 255) == 255) {
               int src = top << 24 | (buffer[pos + 1] & 255 | (buffer[pos + 2] & 255) << 8 | (buffer[pos + 3] & 255) << 16);
               int dest;

               // Convert again while the result would look like another branch prefix.
               while(true) {
                  if(this.encoder) {
                     dest = this.position + pos - offset + src;
                  } else {
                     dest = src - (this.position + pos - offset);
                  }

                  int mask = this.prevMask;
                  if(mask == 0) {
                     break;
                  }

                  int shift = BIT_INDEX[mask] * 8;
                  int check = (byte)(dest >>> 24 - shift) & 255;
                  if(check != 0 && check != 255) {
                     break;
                  }

                  src = (1 << 32 - shift) - 1 ^ dest;
               }

               // Copies bit 24 into bits 25 to 31, so the stored top byte is again 0 or 255.
               dest = dest << 7 >> 7;
               buffer[pos + 1] = (byte)dest;
               buffer[pos + 2] = (byte)(dest >>> 8);
               buffer[pos + 3] = (byte)(dest >>> 16);
               buffer[last] = (byte)(dest >>> 24);
               prevPos = pos;
               pos = last;
            } else {
               this.prevMask = this.prevMask << 1 | 1;
               prevPos = pos;
            }
         }
      }

      int distance = pos - prevPos;
      // Carries the history over, measured from the next call's first byte, which is why prevPos
      // starts at offset - 1.
      this.prevMask = (distance & -4) == 0 ? this.prevMask << distance - 1 : 0;
      int processed = pos - offset;
      this.position += processed;
      return processed;
   }
}
