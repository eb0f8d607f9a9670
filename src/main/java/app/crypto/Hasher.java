/*
 * Splits input into 512-byte stripes and feeds lane i the 64 bytes at offset i*64 of each stripe,
 * so each of the eight HashState lanes sees one eighth of the data. A partial stripe waits in
 * buffer until update completes it or digest runs. digest hands each lane its share of that tail,
 * finishes all eight into 32-byte digests and hashes them, concatenated, through finalState. The
 * second constructor reuses the same fields to hold a KeyDerivation cache entry.
 */
package app.crypto;

import java.util.Arrays;

// Hashes data over eight interleaved lanes whose digests feed a final state.
public final class Hasher {
    public final Object lanes;
    public final Object finalState;
    public final byte[] buffer;
    public int bufferLength;

    public Hasher() {
        this.lanes = new HashState[8];
        this.finalState = new HashState();
        this.buffer = new byte[512];
        for (int i = 0; i < 8; i++) {
            ((HashState[]) this.lanes)[i] = new HashState();
        }
        Arrays.fill(this.buffer, (byte) 0);
        this.bufferLength = 0;
        HashState root = (HashState) this.finalState;
        root.init(0, 536936448);
        for (int lane = 0; lane < 8; lane++) {
            ((HashState[]) this.lanes)[lane].init(lane, 536870912);
        }
        root.lastNode = true;
        ((HashState[]) this.lanes)[7].lastNode = true;
    }

    public byte[] digest() {
        byte[][] laneDigests = new byte[8][32];
        for (int i = 0; i < 8; i++) {
            int length = this.bufferLength;
            int laneOffset = i * 64;
            // Lane i owns bytes i*64 to i*64+63 of the buffered tail: with bufferLength 100, lane
            // 0 takes 64 bytes, lane 1 takes 36 and lanes 2 to 7 take none but are still finished.
            if (length > laneOffset) {
                ((HashState[]) this.lanes)[i].update(laneOffset, length - laneOffset > 64 ? 64 : length - laneOffset, this.buffer);
            }
            ((HashState[]) this.lanes)[i].finish(laneDigests[i]);
        }
        // The root consumes the eight lane digests in lane order, 256 bytes in all.
        for (int lane = 0; lane < 8; lane++) {
            ((HashState) this.finalState).update(0, 32, laneDigests[lane]);
        }
        byte[] result = new byte[32];
        ((HashState) this.finalState).finish(result);
        return result;
    }

    public void update(int offset, int length, byte[] data) {
        int bufferOffset = this.bufferLength;
        HashState[] lanes = (HashState[]) this.lanes;
        byte[] buffer = this.buffer;
        // A stripe partly filled by an earlier call is completed first, and all eight lanes
        // consume it before new data is read directly.
        if (bufferOffset != 0) {
            int remaining = 512 - bufferOffset;
            if (length >= remaining) {
                System.arraycopy(data, offset, buffer, bufferOffset, remaining);
                for (int i = 0; i < 8; i++) {
                    lanes[i].update(i * 64, 64, buffer);
                }
                offset += remaining;
                length -= remaining;
                bufferOffset = 0;
            }
        }
        // Whole stripes are fed straight from data without copying: lane i reads 64 bytes out of
        // every 512, starting at its own offset within the stripe.
        for (int i = 0; i < 8; i++) {
            int laneOffset = (i * 64) + offset;
            int laneLength = length;
            while (laneLength >= 512) {
                lanes[i].update(laneOffset, 64, data);
                laneOffset += 512;
                laneLength -= 512;
            }
        }
        // Only the remainder below 512 bytes is buffered: length 1300 processes 1024 and keeps
        // 276. If a partial stripe was too short to complete, nothing is processed and the new
        // bytes are appended after it.
        int processed = length - (length % 512);
        offset += processed;
        length -= processed;
        if (length > 0) {
            System.arraycopy(data, offset, buffer, bufferOffset, length);
        }
        this.bufferLength = bufferOffset + length;
    }

    // Also serves as a key-derivation cache entry.
    public Hasher(byte[] password, byte[] salt, int log2Count, DerivedKeys keys) {
        this.buffer = password;
        this.lanes = salt;
        this.bufferLength = log2Count;
        this.finalState = keys;
    }
}
