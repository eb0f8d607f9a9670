/*
 * Lets a later stage, such as an inflater, sit between callers and a BaseEntryStream's decrypted
 * bytes. By default reads pass straight through, and nothing is returned to the pushback stream at
 * end of entry.
 */
package app.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Forwards reads, close and endOfEntryReached to the wrapped stream; subclasses change what reads
 * return.
 */
public abstract class FilterEntryStream extends InputStream {
    public final byte[] singleByte;
    public final BaseEntryStream stream;

    /**
     * Returns 0 because a pass-through reader holds no unconsumed input; InflaterEntryStream
     * overrides this to push its leftover bytes back.
     */
    public int unreadRemaining(PushbackInputStream in) throws IOException {
        return 0;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        return stream.read(buf, off, len);
    }

    public int read(byte[] buf) throws IOException {
        // Routing through the three-argument read means an override of that method also covers
        // this one and read().
        return read(buf, 0, buf.length);
    }

    public int read() throws IOException {
        byte[] buf = singleByte;
        return read(buf) == -1 ? -1 : buf[0] & 0xff;
    }

    public void close() throws IOException {
        stream.close();
    }

    public void endOfEntryReached(PushbackInputStream in, int pushedBack) throws IOException {
        stream.endOfEntryReached(in, pushedBack);
    }

    public FilterEntryStream(BaseEntryStream baseEntryStream) {
        this.singleByte = new byte[1];
        this.stream = baseEntryStream;
    }
}
