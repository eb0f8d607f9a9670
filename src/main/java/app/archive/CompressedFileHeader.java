package app.archive;

import com.github.junrar.io.Raw;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A compressed file header. */
public final class CompressedFileHeader extends BaseFileHeader {
    public static final Logger log = LoggerFactory.getLogger(CompressedFileHeader.class);

    /** Uncompressed file size. */
    public final int unpackedSize;

    /** Compression algorithm version. */
    public byte unpackVersion;

    /** Compression method. */
    public byte method;

    /** CRC value. */
    public final int crc;

    /**
     * Contructs the headers from a header byte array.
     *
     * @param fileHeaderBytes the file header bytes from the stream.
     */
    public CompressedFileHeader(BaseFileHeader basefileHeader, byte[] fileHeaderBytes) {
        super(basefileHeader);
        // Layout is unpacked size (4 bytes), version (1), method (1) and CRC (4), so at least 10
        // bytes are needed.
        byte offset = 0;

        unpackedSize = Raw.readIntLittleEndian(fileHeaderBytes, offset);
        offset += 4;

        // Both byte fields start at 0, so the OR stores the raw byte.
        unpackVersion |= (fileHeaderBytes[offset] & 0xff);
        offset++;

        method |= (fileHeaderBytes[offset] & 0xff);
        offset++;

        crc = Raw.readIntLittleEndian(fileHeaderBytes, offset);
    }

    @Override
    public final void logHeaderFields() {
        super.logHeaderFields();

        if (log.isInfoEnabled()) {
            log.info("unpSize: {}", unpackedSize);
            log.info("unpVersion: {}", unpackVersion);
            log.info("method: {}", method);
            log.info("EACRC: {}", crc);
        }
    }
}
