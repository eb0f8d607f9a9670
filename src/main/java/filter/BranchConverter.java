/*
 * position carries the address of buffer[offset] across calls, so buffers must arrive in stream
 * order, and each call converts only whole instruction units and returns how many bytes it
 * finished, leaving any shorter tail for the caller to pass again. The three-argument constructor
 * starts position at 0, the two-argument one at 4 for type 2 and at 8 otherwise.
 */
package filter;

import org.tukaani.xz.common.ByteArrayView;

/**
 * Converts relative branch targets to absolute ones when encoding and back when decoding.
 * The type selects the instruction format that is recognised.
 */
public final class BranchConverter implements Filter {
  /**
   * Indexed by the 5-bit template; bit n marks slot n as a branch candidate, e.g. template 16
   * gives 4, so only slot 2 is checked.
   */
  public static final int[] OPCODE_MASKS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 6, 6, 0, 0, 7, 7, 4, 4, 0, 0, 4, 4, 0, 0};
  public final int type;
  public final boolean encoder;
  public int position;

  public BranchConverter(int type, boolean encoder, boolean unused) {
      this.type = type;
      this.encoder = encoder;
      this.position = 0;
  }

  @Override
  public final int filter(int offset, int length, byte[] buffer) {
      int end;
      int pos;
      int processed;
      switch(this.type) {
      case 0:
         end = offset + length - 16;

         for(pos = offset; pos <= end; pos += 16) {
            int template = buffer[pos] & 31;
            int mask = OPCODE_MASKS[template];
            int bitPos = 5;

            // Each 16-byte bundle holds three 41-bit slots after the 5-bit template.
            for(int slot = 0; slot < 3; ++slot) {
               if((mask >>> slot & 1) != 0) {
                  // For slot 2 bitPos is 87, so reading starts at byte 10, bit 7, and six bytes
                  // cover the 41 bits.
                  int bytePos = bitPos >>> 3;
                  int bitRes = bitPos & 7;
                  long instr = 0L;

                  for(int j = 0; j < 6; ++j) {
                     instr |= (buffer[pos + bytePos + j] & 0xffL) << j * 8;
                  }

                  long norm = instr >>> bitRes;
                  if((norm >>> 37 & 0xfL) == 5L && (norm >>> 9 & 7L) == 0L) {
                     int src = (((int)(norm >>> 36) & 1) << 20 | (int)(norm >>> 13 & 0xfffffL)) << 4;
                     long dest = (this.encoder?this.position + pos - offset + src:src - (this.position + pos - offset)) >>> 4;
                     // The 21-bit immediate counts 16-byte bundles, hence the shifts by 4; the new
                     // value goes back into bits 13 to 32 and 36, and the bits below bitRes are
                     // restored from instr.
                     long patched = (norm & ~0x11ffffe000L | (dest & 0xfffffL) << 13 | (dest & 0x100000L) << 16) << bitRes | instr & (1L << bitRes) - 1L;

                     for(int j = 0; j < 6; ++j) {
                        buffer[pos + bytePos + j] = (byte)(patched >>> j * 8);
                     }
                  }
               }

               bitPos += 41;
            }
         }

         // The loop stops at the first bundle that would overrun, e.g. length 40 finishes 32 bytes
         // and leaves 8.
         processed = pos - offset;
         this.position += processed;
         return processed;
      case 1:
         end = offset + length - 4;

         for(pos = offset; pos <= end; pos += 4) {
            if((buffer[pos + 3] & 255) == 235) {
               // The 24-bit little-endian offset counts words, so it is scaled by 4 and the result
               // is written back shifted by 2; the fourth byte stays as it is.
               int src = (buffer[pos + 2] & 255) << 16 | (buffer[pos + 1] & 255) << 8 | buffer[pos] & 255;
               src <<= 2;
               int dest = this.encoder?this.position + (pos - offset) + src:src - (this.position + (pos - offset));
               buffer[pos + 2] = (byte)(dest >>> 18);
               buffer[pos + 1] = (byte)(dest >>> 10);
               buffer[pos] = (byte)(dest >>> 2);
            }
         }

         processed = pos - offset;
         this.position += processed;
         return processed;
      case 2:
         end = offset + length - 4;

         // A matched pair spans four bytes, so the extra pos += 2 skips its second halfword.
         for(pos = offset; pos <= end; pos += 2) {
            if((buffer[pos + 1] & 248) == 240 && (buffer[pos + 3] & 248) == 248) {
               // The 22-bit halfword offset is split 11 and 11 across both halfwords, hence the
               // shift by 1.
               int src = (buffer[pos + 1] & 7) << 19 | (buffer[pos] & 255) << 11 | (buffer[pos + 3] & 7) << 8 | buffer[pos + 2] & 255;
               src <<= 1;
               int dest = this.encoder?this.position + (pos - offset) + src:src - (this.position + (pos - offset));
               buffer[pos + 1] = (byte)(240 | dest >>> 20 & 7);
               buffer[pos] = (byte)(dest >>> 12);
               buffer[pos + 3] = (byte)((dest >>> 9 & 7) + 248);
               buffer[pos + 2] = (byte)(dest >>> 1);
               pos += 2;
            }
         }

         processed = pos - offset;
         this.position += processed;
         return processed;
      case 3:
         end = offset + length - 4;

         for(pos = offset; pos <= end; pos += 4) {
            if((buffer[pos] & 252) == 72 && (buffer[pos + 3] & 3) == 1) {
               int instr = ByteArrayView.getIntBE(buffer, pos);
               int delta = this.position + (pos - offset);
               if(!this.encoder) {
                  delta = -delta;
               }

               // Masking keeps the sum to bits 2 to 25, and the forced opcode and low bits keep
               // the instruction type.
               ByteArrayView.setIntBE(buffer, pos, instr + delta & 0x3fffffc | 0x48000001);
            }
         }

         processed = pos - offset;
         this.position += processed;
         return processed;
      default:
         end = offset + length - 4;

         for(pos = offset; pos <= end; pos += 4) {
            byte first = buffer[pos];
            if(first == 64 && (buffer[pos + 1] & 192) == 0 || first == 127 && (buffer[pos + 1] & 192) == 192) {
               int instr = ByteArrayView.getIntBE(buffer, pos);
               int delta = this.position + (pos - offset) >>> 2;
               if(!this.encoder) {
                  delta = -delta;
               }

               // The offset counts words; shifting by 9 both ways sign-extends from bit 22 before
               // the top bits are set to 01.
               ByteArrayView.setIntBE(buffer, pos, instr + delta << 9 >> 9 & 0x3fffffff | 0x40000000);
            }
         }

         processed = pos - offset;
         this.position += processed;
         return processed;
      }
  }

  public BranchConverter(int type, boolean encoder) {
      this.type = type;
      switch(type) {
      case 2:
         this.encoder = encoder;
         this.position = 4;
         break;
      default:
         this.encoder = encoder;
         this.position = 8;
      }

  }
}
