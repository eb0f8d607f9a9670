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


    public final void endOfEntryReached(PushbackInputStream in, int pushedBack) throws IOException {
        Inflater inflater = this.inflater;
        if (inflater != null) {
            // Ending frees native memory early; nulling stops close from ending it a second time.
            inflater.end();
            this.inflater = null;
        }
        super.endOfEntryReached(in, pushedBack);
    }

    // Pushes back the input bytes the inflater did not consume.
    public final int unreadRemaining(PushbackInputStream in) throws IOException {
        // The bytes come from stream.rawDataCache, the copy taken before decryption. Example:
        // inputLength 512 and remaining 40 unread bytes 472 to 511. Requires an inflater not yet
        // ended.
        int remaining = inflater.getRemaining();
        if (remaining > 0) {
            in.unread(stream.rawDataCache, inputLength - remaining, remaining);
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
        byte[] oneByte = singleByte;
        return read(oneByte, 0, oneByte.length) == -1 ? -1 : oneByte[0] & 0xff;
    }

    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count;
        // Output is drained from input already held before more is read; count of 0 with finished or
        // needsDictionary means end of entry.
        while (true) {
            try {
                count = inflater.inflate(buffer, offset, length);
                if (count == 0) {
                    if (inflater.finished() || inflater.needsDictionary()) {
                        return -1;
                    }
                    if (inflater.needsInput()) {
                        break;
                    }
                } else {
                    return count;
                }
            } catch (DataFormatException e) {
                // read may throw only IOException, so format errors are wrapped.
                throw new IOException(e);
            }
        }
        byte[] input = inputBuffer;
        count = stream.read(input, 0, input.length);
        // Records the last input size for unreadRemaining.
        inputLength = count;
        if (count == -1) {
            // The compressed data ended before the inflater finished.
            throw new EOFException("Unexpected end of input stream");
        }
        inflater.setInput(input, 0, count);
        while (true) {
            try {
                int inflated = inflater.inflate(buffer, offset, length);
                if (inflated != 0) {
                    return inflated;
                }
                if (inflater.finished() || inflater.needsDictionary()) {
                    break;
                }
                if (inflater.needsInput()) {
                    count = stream.read(input, 0, input.length);
                    inputLength = count;
                    if (count == -1) {
                        throw new EOFException("Unexpected end of input stream");
                    }
                    inflater.setInput(input, 0, count);
                }
            } catch (DataFormatException e) {
                throw new IOException(e);
            }
        }
        return -1;
    }

    public InflaterEntryStream(BaseEntryStream baseEntryStream) {
        super(baseEntryStream);
        // Raw deflate, as in ZIP entries; the input buffer matches the raw copy in stream.rawDataCache so
        // that unreadRemaining finds the leftover bytes at the same offsets.
        this.inflater = new Inflater(true);
        this.inputBuffer = new byte[baseEntryStream.rawDataCache.length];
        this.singleByte = new byte[1];
    }
}
