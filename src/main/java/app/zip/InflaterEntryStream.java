package app.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflaterEntryStream extends FilterEntryStream {
    public Inflater inflater;
    public byte[] inputBuffer;
    public byte[] singleByte;
    public int inputLength;


    public final void unreadHeader(PushbackInputStream in, int length) throws IOException {
        Inflater inflater = this.inflater;
        if (inflater != null) {
            // Ending frees native memory early; nulling stops close from ending it a second time.
            inflater.end();
            this.inflater = null;
        }
        super.unreadHeader(in, length);
    }

    // Pushes back the input bytes the inflater did not consume.
    public final int unreadRemaining(PushbackInputStream in) throws IOException {
        // The bytes come from stream.buffer, the copy taken before decryption. Example:
        // inputLength 512 and remaining 40 unread bytes 472 to 511. Requires an inflater not yet
        // ended.
        int remaining = inflater.getRemaining();
        if (remaining > 0) {
            in.unread(stream.buffer, inputLength - remaining, remaining);
        }
        return remaining;
    }

    public final void close() throws IOException {
        Inflater inflater = this.inflater;
        if (inflater != null) {
            inflater.end();
        }
        super.close();
    }

    public final int read() throws IOException {
        byte[] bArr = singleByte;
        return read(bArr, 0, bArr.length) == -1 ? -1 : bArr[0] & 0xff;
    }

    public final int read(byte[] bArr) throws IOException {
        return read(bArr, 0, bArr.length);
    }

    public final int read(byte[] bArr, int i, int i2) throws IOException {
        int r;
        // Output is drained from input already held before more is read; r of 0 with finished or
        // needsDictionary means end of entry.
        while (true) {
            try {
                r = inflater.inflate(bArr, i, i2);
                if (r == 0) {
                    if (inflater.finished() || inflater.needsDictionary()) {
                        return -1;
                    }
                    if (inflater.needsInput()) {
                        break;
                    }
                } else {
                    return r;
                }
            } catch (DataFormatException e) {
                // read may throw only IOException, so format errors are wrapped.
                throw new IOException(e);
            }
        }
        byte[] bArr2 = inputBuffer;
        r = stream.read(bArr2, 0, bArr2.length);
        // Records the last input size for unreadRemaining.
        inputLength = r;
        if (r == -1) {
            // The compressed data ended before the inflater finished.
            throw new EOFException("Unexpected end of input stream");
        }
        inflater.setInput(bArr2, 0, r);
        while (true) {
            try {
                int r2 = inflater.inflate(bArr, i, i2);
                if (r2 != 0) {
                    return r2;
                }
                if (inflater.finished() || inflater.needsDictionary()) {
                    break;
                }
                if (inflater.needsInput()) {
                    r = stream.read(bArr2, 0, bArr2.length);
                    inputLength = r;
                    if (r == -1) {
                        throw new EOFException("Unexpected end of input stream");
                    }
                    inflater.setInput(bArr2, 0, r);
                }
            } catch (DataFormatException e) {
                throw new IOException(e);
            }
        }
        return -1;
    }

    public InflaterEntryStream(BaseEntryStream baseEntryStream) {
        super(baseEntryStream);
        // Raw deflate, as in ZIP entries; the input buffer matches the raw copy in stream.buffer so
        // that unreadRemaining finds the leftover bytes at the same offsets.
        this.inflater = new Inflater(true);
        this.inputBuffer = new byte[baseEntryStream.buffer.length];
        this.singleByte = new byte[1];
    }
}
