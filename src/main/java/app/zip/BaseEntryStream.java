/*
 * Forms the base of the ZIP entry reading chain. It reads raw entry bytes from ZipEntryInputStream
 * and decrypts them in place with the Decrypter a subclass supplies during construction. For
 * DEFLATE entries it also keeps each chunk's pre-decryption bytes in rawDataCache, which
 * InflaterEntryStream uses to push back input it did not consume. readFully reads the underlying
 * input directly, so a decryptor can take header bytes before any entry data.
 */
package app.zip;

import net.lingala.zip4j.crypto.Decrypter;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.util.Zip4jUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public abstract class BaseEntryStream extends InputStream {
    /**
     * Single-byte reads reuse this array instead of allocating a new one each time.
     */
    public final byte[] singleByte;
    public final ZipEntryInputStream source;
    public final Decrypter decryptor;
    /**
     * Set only for DEFLATE entries, with bufferSize bytes; InflaterEntryStream sizes its input
     * buffer to match, so offsets in the copy line up with what the inflater was fed.
     */
    public byte[] rawDataCache;

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = Zip4jUtil.readFully(this.source, buffer, offset, length);
        if (count > 0) {
            byte[] cache = this.rawDataCache;
            if (cache != null) {
                // The copy is taken before decryptData overwrites the bytes in place. It copies
                // from index 0, which lines up with the buffer when the caller reads at offset 0,
                // as InflaterEntryStream does.
                System.arraycopy(buffer, 0, cache, 0, count);
            }
            this.decryptor.decryptData(buffer, offset, count);
        }
        return count;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read() throws IOException {
        byte[] oneByte = this.singleByte;
        if (read(oneByte) == -1) {
            return -1;
        }
        // Masking keeps the result in 0 to 255, so a byte of 0xFF returns 255 rather than -1,
        // which would look like end of stream.
        return oneByte[0] & 255;
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }

    /**
     * Does nothing here; FilterEntryStream forwards its own endOfEntryReached to this method.
     */
    public void endOfEntryReached(PushbackInputStream in, int pushedBack) throws IOException {
    }

    // Fills the array from the raw input, retrying a short read a bounded number of times.
    public final void readFully(byte[] bytes) throws IOException {
        InputStream in = source.input;
        // Reading source.input directly means these bytes skip both decryption and rawDataCache.
        int read = in.read(bytes);
        if (read == -1) {
            throw new IOException("Unexpected EOF reached when trying to read stream");
        }
        if (read != bytes.length) {
            int remaining = bytes.length - read;
            int count = 0;
            // At most 15 more reads follow the first; a -1 stops early, and a read of 0 still uses
            // up an attempt. Example: a 12-byte array that gets 5 bytes and then 7 is full after
            // one retry.
            for (int attempt = 0; read < bytes.length && count != -1 && attempt < 15; attempt++) {
                count = in.read(bytes, read, remaining);
                if (count > 0) {
                    read += count;
                    remaining -= count;
                }
            }
            // Coming up short, after end of stream or after all 15 retries, throws instead of
            // returning partial data.
            if (read != bytes.length) {
                throw new IOException("Cannot read fully into byte buffer");
            }
        }
    }

    public BaseEntryStream(ZipEntryInputStream source, LocalFileHeader fileHeader, char[] password, int bufferSize, boolean useUtf8ForPassword) throws IOException {
        this.singleByte = new byte[1];
        this.source = source;
        // This runs before rawDataCache is set, so createDecryptor sees it as null. Any subclass
        // field that createDecryptor reads must already be assigned before this constructor runs.
        this.decryptor = createDecryptor(fileHeader, password, useUtf8ForPassword);
        // Non-DEFLATE entries leave rawDataCache null, and read then skips the copy.
        if (Zip4jUtil.getCompressionMethod(fileHeader) == CompressionMethod.DEFLATE) {
            this.rawDataCache = new byte[bufferSize];
        }
    }

    /**
     * Called once from the constructor; it may consume header bytes through readFully before any
     * entry data is read.
     */
    public abstract Decrypter createDecryptor(LocalFileHeader fileHeader, char[] password, boolean useUtf8ForPassword) throws IOException;
}
