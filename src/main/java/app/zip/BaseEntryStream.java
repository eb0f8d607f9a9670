package app.zip;

import net.lingala.zip4j.crypto.Decrypter;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.util.Zip4jUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public abstract class BaseEntryStream extends InputStream {
    public final byte[] singleByte;
    public final CacheTask source;
    public final Decrypter decryptor;
    public byte[] buffer;

    public int read(byte[] bArr, int i, int i2) throws IOException {
        int readFully = Zip4jUtil.readFully(this.source, bArr, i, i2);
        if (readFully > 0) {
            byte[] bArr2 = this.buffer;
            if (bArr2 != null) {
                // The raw bytes are kept before decrypt overwrites them in place;
                // InflaterEntryStream unreads its leftovers from this copy.
                System.arraycopy(bArr, 0, bArr2, 0, readFully);
            }
            this.decryptor.decryptData(bArr, i, readFully);
        }
        return readFully;
    }

    public int read(byte[] bArr) throws IOException {
        return read(bArr, 0, bArr.length);
    }

    public int read() throws IOException {
        byte[] bArr = this.singleByte;
        if (read(bArr) == -1) {
            return -1;
        }
        // Masking gives 0..255, so byte 0xFF is not confused with end of stream.
        return bArr[0] & 255;
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }

    public void unreadHeader(PushbackInputStream pushbackInputStream, int i) throws IOException {
    }

    // Fills the array from the raw input, retrying a short read a bounded number of times.
    public final void readFully(byte[] bytes) throws IOException {
        InputStream in = source.input;
        int read = in.read(bytes);
        if (read == -1) {
            throw new IOException("Unexpected EOF reached when trying to read stream");
        }
        if (read != bytes.length) {
            int remaining = bytes.length - read;
            int count = 0;
            // At most 15 more reads after the first, and a -1 stops early. Example: 12 wanted, 5
            // read first, then up to 15 reads for the remaining 7.
            for (int attempt = 0; read < bytes.length && count != -1 && attempt < 15; attempt++) {
                count = in.read(bytes, read, remaining);
                if (count > 0) {
                    read += count;
                    remaining -= count;
                }
            }
            if (read != bytes.length) {
                throw new IOException("Cannot read fully into byte buffer");
            }
        }
    }

    public BaseEntryStream(CacheTask cacheTask, LocalFileHeader fileHeader, char[] cArr, int i, boolean z) throws IOException {
        byte[] bArr = new byte[1];
        this.singleByte = bArr;
        this.source = cacheTask;
        // source is assigned first because createDecryptor may read the header from it; subclass
        // fields set after super are not yet visible here.
        this.decryptor = createDecryptor(fileHeader, cArr, z);
        if (Zip4jUtil.getCompressionMethod(fileHeader) == CompressionMethod.DEFLATE) {
            this.buffer = new byte[i];
        }
    }

    public abstract Decrypter createDecryptor(LocalFileHeader fileHeader, char[] password, boolean verify) throws IOException;
}
