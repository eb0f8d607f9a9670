/*
 * Reverses PDF predictor encoding as data is written. Bytes are gathered into rows of rowBytes,
 * and each full row is unfiltered, written to the wrapped stream and kept as the reference row for
 * the next one. With a predictor of 10 or more, each row is preceded by one filter-type byte; that
 * byte plus 10 replaces the predictor for the row. Two arrays alternate as current and previous
 * row. flush zero-pads a partial row before finishing it.
 */
package app.image.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class PredictorOutputStream extends FilterOutputStream {
    public final int bitsPerComponent;
    public final int colors;
    public byte[] currentRow;
    public final boolean hasPredictorByte;
    public boolean headerRead;
    public byte[] previousRow;
    public int position = 0;
    public int predictor;
    public final int rowBytes;
    public final int width;

    public PredictorOutputStream(OutputStream outputStream, int predictor, int colors, int bitsPerComponent, int width) {
        super(outputStream);
        this.headerRead = false;
        this.predictor = predictor;
        this.colors = colors;
        this.bitsPerComponent = bitsPerComponent;
        this.width = width;
        // Rounds the row's bits up to whole bytes: width 10 at 1 bit and 1 colour gives 2, and
        // width 100 at 8 bits and 3 colours gives 300. The filter-type byte is not counted.
        this.rowBytes = ((bitsPerComponent * colors) * width + 7) / 8;
        this.hasPredictorByte = predictor >= 10;
        this.currentRow = new byte[this.rowBytes];
        // previousRow starts all zero, and the Up, Average and Paeth cases use it as the row above
        // the first row.
        this.previousRow = new byte[this.rowBytes];
    }

    // Reverses the predictor on the buffered row, writes it and keeps it as the previous row.
    public void unfilterRow() throws IOException {
        byte[] row = this.currentRow;
        byte[] prior = this.previousRow;
        if (predictor != 1) {
            // At least 1, so pixels smaller than a byte use the preceding byte as their left
            // neighbour: 8 bits and 3 colours give 3.
            int bytesPerPixel = ((colors * bitsPerComponent) + 7) / 8;
            int length = row.length;
            // Predictor 2 adds each sample to the sample one pixel to its left, working left to
            // right over values already decoded; the first pixel stays as is.
            if (predictor == 2) {
                if (bitsPerComponent == 8) {
                    for (int k = bytesPerPixel; k < length; k++) {
                        row[k] = (byte) ((row[k] & 255) + (row[k - bytesPerPixel] & 255));
                    }
                } else if (bitsPerComponent == 16) {
                    // Sixteen-bit samples are big-endian pairs added with carry: left 0x01FF plus
                    // 0x0001 gives 0x0200, stored as 0x02 then 0x00. A carry out of 16 bits is
                    // dropped.
                    for (int k = bytesPerPixel; k < length - 1; k += 2) {
                        int high = (row[k] & 255) << 8;
                        int lowIndex = k + 1;
                        int value = (row[lowIndex] & 255) + high;
                        int leftIndex = k - bytesPerPixel;
                        int sum = value + ((row[leftIndex] & 255) << 8) + (row[leftIndex + 1] & 255);
                        row[k] = (byte) ((sum >> 8) & 255);
                        row[lowIndex] = (byte) (sum & 255);
                    }
                } else if (bitsPerComponent == 1 && colors == 1) {
                    // For one-bit grey, each bit becomes its sum mod 2 with the decoded bit before
                    // it; for bit 7 that is bit 0 of the previous byte. The row's first bit is
                    // left alone.
                    for (int k = 0; k < length; k++) {
                        for (int bit = 7; bit >= 0; bit--) {
                            byte current = row[k];
                            int bitValue = 1 & (current >> bit);
                            if (k != 0 || bit != 7) {
                                if (!(((bitValue + ((bit == 7 ? row[k - 1] : current >> (bit + 1)) & 1)) & 1) == 0)) {
                                    row[k] = (byte) ((1 << bit) | current);
                                } else {
                                    row[k] = (byte) (current & (~(1 << bit)));
                                }
                            }
                        }
                    }
                } else {
                    // Other depths work per sample: each adds the sample colors positions earlier,
                    // masked to bitsPerComponent bits, and only its own bits are rewritten. With 4
                    // bits, sample 3 is at bit offset 12, byte 1, shift 0, the low nibble.
                    int sampleCount = colors * this.width;
                    for (int sample = colors; sample < sampleCount; sample++) {
                        int bitOffset = sample * bitsPerComponent;
                        int byteIndex = bitOffset / 8;
                        int shift = (8 - (bitOffset % 8)) - bitsPerComponent;
                        int leftBitOffset = (sample - colors) * bitsPerComponent;
                        int leftByteIndex = leftBitOffset / 8;
                        int leftShift = (8 - (leftBitOffset % 8)) - bitsPerComponent;
                        byte current = row[byteIndex];
                        int mask = (1 << bitsPerComponent) - 1;
                        row[byteIndex] = (byte) ((((((current >>> shift) & mask) + ((row[leftByteIndex] >>> leftShift) & mask)) & mask) << shift) | ((~(mask << shift)) & current));
                    }
                }
            } else {
                switch (predictor) {
                    case 11:
                        // Sub: each byte adds the decoded byte bytesPerPixel earlier; the first
                        // pixel's bytes are unchanged.
                        for (int k = bytesPerPixel; k < length; k++) {
                            row[k] = (byte) (row[k] + row[k - bytesPerPixel]);
                        }
                        break;
                    case 12:
                        for (int k = 0; k < length; k++) {
                            row[k] = (byte) (((row[k] & 255) + (prior[k] & 255)) & 255);
                        }
                        break;
                    case 13:
                        // Average: adds the floor of (left + up) / 2, with left taken as 0 for the
                        // first pixel. For example, left 10 and up 5 add 7.
                        for (int k = 0; k < length; k++) {
                            int raw = row[k] & 255;
                            int leftIndex = k - bytesPerPixel;
                            int left;
                            if (leftIndex >= 0) {
                                left = row[leftIndex] & 255;
                            } else {
                                left = 0;
                            }
                            row[k] = (byte) (raw + (((left + (prior[k] & 255)) / 2) & 255));
                        }
                        break;
                    case 14:
                        // Paeth: picks whichever of left, up and up-left is nearest to left + up -
                        // upLeft, preferring left and then up on ties. Left 10, up 20 and up-left
                        // 15 give estimate 15 and pick up-left.
                        for (int k = 0; k < length; k++) {
                            int raw = row[k] & 255;
                            int leftIndex = k - bytesPerPixel;
                            int left;
                            if (leftIndex >= 0) {
                                left = row[leftIndex] & 255;
                            } else {
                                left = 0;
                            }
                            int up = prior[k] & 255;
                            int upLeft;
                            if (leftIndex >= 0) {
                                upLeft = prior[leftIndex] & 255;
                            } else {
                                upLeft = 0;
                            }
                            int estimate = (left + up) - upLeft;
                            int leftDistance = Math.abs(estimate - left);
                            int upDistance = Math.abs(estimate - up);
                            int upLeftDistance = Math.abs(estimate - upLeft);
                            if (leftDistance <= upDistance && leftDistance <= upLeftDistance) {
                                row[k] = (byte) ((raw + left) & 255);
                            } else if (upDistance <= upLeftDistance) {
                                row[k] = (byte) ((raw + up) & 255);
                            } else {
                                row[k] = (byte) ((raw + upLeft) & 255);
                            }
                        }
                        break;
                    // Any other value, including 10 from a filter-type byte of 0, leaves the row
                    // unchanged.
                    default:
                        break;
                }
            }
        }
        // The decoded row becomes previousRow, and the old previous array is reused for the next
        // row. Clearing headerRead makes the next byte be read as a filter-type byte.
        this.out.write(this.currentRow);
        byte[] swap = this.previousRow;
        this.previousRow = this.currentRow;
        this.currentRow = swap;
        this.position = 0;
        this.headerRead = false;
    }

    @Override
    public final void flush() throws IOException {
        // With nothing buffered, no row is written.
        if (this.position > 0) {
            Arrays.fill(this.currentRow, this.position, this.rowBytes, (byte) 0);
            unfilterRow();
        }
        super.flush();
    }

    @Override
    public final void write(byte[] buff) throws IOException {
        write(buff, 0, buff.length);
    }

    @Override
    public final void write(int i) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public final void write(byte[] buff, int offset, int len) throws IOException {
        int end = offset + len;
        while (offset < end) {
            // The filter-type byte is read only at a row's start, and only once, because
            // headerRead stays set until unfilterRow clears it.
            if (this.hasPredictorByte && this.position == 0 && !this.headerRead) {
                this.predictor = buff[offset] + 10;
                offset++;
                this.headerRead = true;
            } else {
                // Copies as much as fits in the current row. One call may complete several rows or
                // leave one partly filled for the next call.
                int minLen = Math.min(this.rowBytes - this.position, end - offset);
                System.arraycopy(buff, offset, this.currentRow, this.position, minLen);
                this.position += minLen;
                offset += minLen;
                if (this.position == this.currentRow.length) {
                    unfilterRow();
                }
            }
        }
    }
}
