/*
 * Each byte steps the four 16-bit words, uses bits 1 to 8 of seedA to pick one of 256 table
 * entries, and XORs the high byte of the new seedA into the data. The keystream does not depend on
 * the data, so running again from the same starting seeds reverses the transform.
 */
package app.crypto;

import lzma.codec.BinTreeMatchFinder;

// Byte-wise stream cipher driven by four 16-bit state words and a lookup table.
public final class ShiftXorCipher implements StreamCipher {
    public int seedA;
    public int seedB;
    public int seedC;
    public int seedD;

    @Override
    public final void transform(int offset, int length, byte[] block) {
        for (int index = offset; index < offset + length; index++) {
            this.seedA = (this.seedA + 4660) & 65535;
            int entry = BinTreeMatchFinder.CRC_TABLE[(this.seedA & 510) >>> 1];
            this.seedB = (this.seedB ^ entry) & 65535;
            this.seedC = (this.seedC - ((entry >>> 16) & 65535)) & 65535;
            int mixed = (this.seedC ^ this.seedA) & 65535;
            int rotated = ((((this.seedD & 1) << 15) | (this.seedD >>> 1)) & 65535) ^ this.seedB;
            this.seedD = (((rotated & 1) << 15) | ((rotated & 65535) >>> 1)) & 65535;
            this.seedA = (mixed ^ this.seedD) & 65535;
            block[index] = (byte) ((this.seedA >>> 8) ^ block[index]);
        }
    }
}
