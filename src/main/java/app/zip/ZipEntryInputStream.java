/*
 * count is the number of bytes handed out so far. Each read asks input for at most what remains,
 * so input is never read past size.
 */
package app.zip;

import java.io.IOException;
import java.io.InputStream;

/** One entry's stored bytes: reads end once size bytes have been read from input. */
public final class ZipEntryInputStream extends InputStream {
    public final InputStream input;
    public final long size;
    public long count;

    public ZipEntryInputStream(InputStream input, long size) {
        this.input = input;
        this.size = size;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (count >= size) {
            return -1;
        }
        // Example: with size 100, count 90 and len 4096, input is asked for at most 10 bytes. The
        // min is never above len, so the cast to int keeps the value.
        int n = input.read(b, off, (int) Math.min(len, size - count));
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
