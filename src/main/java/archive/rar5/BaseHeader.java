/*
 * Holds the common fields of a RAR5 block header and decodes the total header length from the size
 * vint after the CRC32. A subclass such as EncryptionHeader is built from a parsed instance
 * through the copy constructor, which carries bodyOffset along, so the subclass's parsing starts
 * at the same index into the raw bytes.
 */
package archive.rar5;

import app.archive.BlockHeader;

import com.github.junrar.exception.CorruptHeaderException;

/**
 * Common fields of a RAR5 block header.
 */
public class BaseHeader extends BlockHeader {

    public static final int NO_FLAGS = 0;

    public final int headerType;
    public final int headerSize;
    public final long dataSize;
    /**
     * Index into the raw header bytes where EncryptionHeader.parse starts reading; it is not final
     * and stays 0 after the first constructor.
     */
    public int bodyOffset;

    /**
     * Only type, header size and data size are kept; bodyOffset starts at 0.
     */
    public BaseHeader(
            int headerType,
            long crc32,
            long position,
            int volumeNumber,
            int headerSize,
            long dataSize,
            long extraAreaSize) {
        this.headerType = headerType;
        this.headerSize = headerSize;
        this.dataSize = dataSize;
    }

    /**
     * Also copies the inherited flagged and position fields, so a header built from a parsed one
     * keeps them.
     */
    public BaseHeader(BaseHeader other) {
        this.headerType = other.headerType;
        this.headerSize = other.headerSize;
        this.dataSize = other.dataSize;
        this.bodyOffset = other.bodyOffset;
        this.flagged = other.flagged;
        this.position = other.position;
    }

    /**
     * Reads the header-size vint that follows the 4-byte CRC32 and returns
     * the total header length (CRC32, size field and header body).
     */
    public static int readHeaderSize(byte[] bytes) throws CorruptHeaderException {
        // The vint starts at index 4, after the 4-byte CRC32; each byte adds 7 value bits, low
        // group first, and a clear top bit ends it.
        int offset = 4;
        long size = 0L;
        for (int shift = 0; shift < 10; shift++) {
            if (offset >= bytes.length) {
                throw new CorruptHeaderException("Truncated variable-length integer");
            }
            byte value = bytes[offset];
            size |= (long) (value & 0x7F) << shift * 7;
            if ((value & 0x80) == 0) {
                // offset is the index of the final vint byte, so offset - 3 is the vint's length;
                // ending at index 4 gives 1 byte.
                int sizeBytes = offset - 3;
                if (sizeBytes > 3) {
                    throw new CorruptHeaderException("RAR5 header size field exceeds 3 vint bytes");
                }
                if (size == 0L) {
                    throw new CorruptHeaderException("RAR5 block size is zero");
                }
                // Bytes 4 and 5 holding 0x85 0x01 give size 5 + 128 = 133 and a total of 2 + 4 +
                // 133 = 139.
                long headerSize = sizeBytes + 4L + size;
                // A one-byte size of 1 gives 1 + 4 + 1 = 6, so it fails here.
                if (headerSize < 7L) {
                    throw new CorruptHeaderException("RAR5 header smaller than the minimum block size");
                }
                if (headerSize > 2097152L) {
                    throw new CorruptHeaderException("RAR5 header exceeds the 2 MB maximum");
                }
                return (int) headerSize;
            }
            offset++;
        }
        throw new CorruptHeaderException("Variable-length integer exceeds 10 bytes");
    }
}
