package app.archive;

import app.io.ByteReader;

/** A compressed file header. */
public final class CompressedFileHeader extends BaseFileHeader {
    public static final P4.b log = P4.d.b(CompressedFileHeader.class);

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
        byte position = 0;

        unpackedSize = ByteReader.readInt(position, fileHeaderBytes);
        position += 4;

        // Both byte fields start at 0, so the OR stores the raw byte.
        unpackVersion |= (fileHeaderBytes[position] & 0xff);
        position++;

        method |= (fileHeaderBytes[position] & 0xff);
        position++;

        crc = ByteReader.readInt(position, fileHeaderBytes);
    }

    @Override
    public final void logHeaderFields() {
        super.logHeaderFields();

        if (log.g()) {
            log.b(unpackedSize, "unpSize: {}");
            log.b(unpackVersion, "unpVersion: {}");
            log.b(method, "method: {}");
            log.b(crc, "EACRC: {}");
        }
    }
}
