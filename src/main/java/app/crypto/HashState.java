package app.crypto;

import java.util.Arrays;

/** One BLAKE2s state (RFC 7693) with a 32-byte digest, set up as a node of an 8-way tree. */
public final class HashState {
    public static final int[] IV = {
        0x6A09E667, 0xBB67AE85, 0x3C6EF372, 0xA54FF53A, 0x510E527F, 0x9B05688C, 0x1F83D9AB, 0x5BE0CD19
    };
    public static final byte[][] SIGMA = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
        {14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3},
        {11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4},
        {7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8},
        {9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13},
        {2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9},
        {12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11},
        {13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10},
        {6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5},
        {10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0}
    };

    public final int[] h = new int[8];
    public final int[] v = new int[16];
    public final int[] m = new int[16];
    public final byte[] block = new byte[64];
    public int blockLength;
    public long counter;
    /** Marks the last node of its level; it sets the second finalization flag. */
    public boolean lastNode;

    /**
     * Starts a node of a tree of fanout 8 and depth 2: nodeOffset is the lane, word3 holds the node
     * depth (bits 16 to 23) and the inner digest length (bits 24 to 31).
     */
    public void init(int nodeOffset, int word3) {
        System.arraycopy(IV, 0, h, 0, 8);
        h[0] ^= 0x02080020;
        h[2] ^= nodeOffset;
        h[3] ^= word3;
        blockLength = 0;
        counter = 0;
    }

    public void update(int offset, int length, byte[] data) {
        while (length > 0) {
            // A full block is compressed only once more data follows, since the last one is
            // compressed by finish with the final flags.
            if (blockLength == 64) {
                counter += 64;
                compress(false);
                blockLength = 0;
            }
            int n = Math.min(64 - blockLength, length);
            System.arraycopy(data, offset, block, blockLength, n);
            blockLength += n;
            offset += n;
            length -= n;
        }
    }

    /** Writes the 32-byte digest into out. */
    public void finish(byte[] out) {
        counter += blockLength;
        Arrays.fill(block, blockLength, 64, (byte) 0);
        compress(true);
        for (int i = 0; i < 32; i++) {
            out[i] = (byte) (h[i >> 2] >>> ((i & 3) << 3));
        }
    }

    public void compress(boolean last) {
        for (int i = 0; i < 16; i++) {
            m[i] = (block[i * 4] & 0xff) | (block[i * 4 + 1] & 0xff) << 8 | (block[i * 4 + 2] & 0xff) << 16
                    | (block[i * 4 + 3] & 0xff) << 24;
        }
        System.arraycopy(h, 0, v, 0, 8);
        System.arraycopy(IV, 0, v, 8, 8);
        v[12] ^= (int) counter;
        v[13] ^= (int) (counter >>> 32);
        if (last) {
            v[14] = ~v[14];
            if (lastNode) {
                v[15] = ~v[15];
            }
        }
        for (byte[] s : SIGMA) {
            mix(0, 4, 8, 12, m[s[0]], m[s[1]]);
            mix(1, 5, 9, 13, m[s[2]], m[s[3]]);
            mix(2, 6, 10, 14, m[s[4]], m[s[5]]);
            mix(3, 7, 11, 15, m[s[6]], m[s[7]]);
            mix(0, 5, 10, 15, m[s[8]], m[s[9]]);
            mix(1, 6, 11, 12, m[s[10]], m[s[11]]);
            mix(2, 7, 8, 13, m[s[12]], m[s[13]]);
            mix(3, 4, 9, 14, m[s[14]], m[s[15]]);
        }
        for (int i = 0; i < 8; i++) {
            h[i] ^= v[i] ^ v[i + 8];
        }
    }

    public void mix(int a, int b, int c, int d, int x, int y) {
        v[a] += v[b] + x;
        v[d] = Integer.rotateRight(v[d] ^ v[a], 16);
        v[c] += v[d];
        v[b] = Integer.rotateRight(v[b] ^ v[c], 12);
        v[a] += v[b] + y;
        v[d] = Integer.rotateRight(v[d] ^ v[a], 8);
        v[c] += v[d];
        v[b] = Integer.rotateRight(v[b] ^ v[c], 7);
    }
}
