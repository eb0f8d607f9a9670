/*
 * Serves ZIP entry bytes from one RandomAccessFile. Before an entry is extracted, the file is
 * positioned at that entry's local header offset, and later reads continue from that position.
 */
package app.zip;

import java.io.IOException;
import java.io.RandomAccessFile;

import net.lingala.zip4j.io.inputstream.SplitFileInputStream;
import net.lingala.zip4j.model.FileHeader;

public final class SeekableEntryStream extends SplitFileInputStream {
    /**
     * No constructor here assigns this field, so it must be set before any read; close allows it
     * to be null.
     */
    public RandomAccessFile stream;

    @Override
    public final void prepareExtractionForFileHeader(FileHeader fileHeader) throws IOException {
        // Moves to the entry's local file header.
        stream.seek(fileHeader.getOffsetLocalHeader());
    }

    @Override
    public final int read() throws IOException {
        return stream.read();
    }

    @Override
    public final int read(byte[] b) throws IOException {
        return stream.read(b, 0, b.length);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        // Returns -1 at end of file, as RandomAccessFile does.
        return stream.read(b, off, len);
    }

    @Override
    public final void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }
}
