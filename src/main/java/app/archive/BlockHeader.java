package app.archive;

import com.github.junrar.io.Raw;
import com.github.junrar.rarfile.UnrarHeadertype;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base archive block header. */
public class BlockHeader {
    public static final Logger log = LoggerFactory.getLogger(BlockHeader.class);

    public long position;

    public short headCrc = 0;

    /**
     * Header type; one of {@link UnrarHeadertype#MarkHeader MarkHeader}, {@link UnrarHeadertype#MainHeader
     * MainHeader}, {@link UnrarHeadertype#FileHeader FileHeader}, {@link UnrarHeadertype#EndArcHeader
     * EndArcHeader}, {@link UnrarHeadertype#NewSubHeader NewSubHeader}, {@link UnrarHeadertype#SubHeader
     * SubHeader}, {@link UnrarHeadertype#SignHeader SignHeader}, {@link UnrarHeadertype#ProtectHeader
     * ProtectHeader}, {@link UnrarHeadertype#CommHeader CommHeader} or {@link UnrarHeadertype#AvHeader
     * AvHeader}.
     */
    public byte headType = 0;

    /** Archive header flags. */
    public short headFlags = 0;

    public short headSize = 0;

    public boolean flagged;

    public BlockHeader() {
    }

    /**
     * Copies the header fields of {@code o}.
     *
     * @param o block header to copy
     */
    public BlockHeader(BlockHeader o) {
        headFlags = o.headFlags;
        headCrc = o.headCrc;
        // Goes through getHeaderType, so a type byte that matches no UnrarHeadertype makes this throw a
        // NullPointerException.
        headType = o.getHeaderType().getHeaderByte();
        headSize = o.headSize;
        position = o.position;
    }

    /**
     * Contructs the headers from a header byte array.
     *
     * @param headerbytes the archive header bytes from the stream.
     */
    public BlockHeader(byte[] headerbytes) {
        // Layout is CRC (2 bytes), type (1), flags (2) and size (2), at offsets 0, 2, 3 and 5, so
        // at least 7 bytes are needed.
        byte offset = 0;

        headCrc = Raw.readShortLittleEndian(headerbytes, offset);
        offset += 2;

        // headType starts at 0, so the OR simply stores the raw byte.
        headType |= (headerbytes[offset] & 0xff);
        offset++;

        headFlags = Raw.readShortLittleEndian(headerbytes, offset);
        offset += 2;

        headSize = Raw.readShortLittleEndian(headerbytes, offset);
        offset += 2;
    }

    /** @return the header type, or null if the type byte matches none */
    public final UnrarHeadertype getHeaderType() {
        // The checks run in this order, and the first match wins.
        byte type = headType;
        if (UnrarHeadertype.MarkHeader.equals(type)) {
            return UnrarHeadertype.MarkHeader;
        }
        if (UnrarHeadertype.MainHeader.equals(type)) {
            return UnrarHeadertype.MainHeader;
        }
        if (UnrarHeadertype.FileHeader.equals(type)) {
            return UnrarHeadertype.FileHeader;
        }
        if (UnrarHeadertype.EndArcHeader.equals(type)) {
            return UnrarHeadertype.EndArcHeader;
        }
        if (UnrarHeadertype.NewSubHeader.equals(type)) {
            return UnrarHeadertype.NewSubHeader;
        }
        if (UnrarHeadertype.SubHeader.equals(type)) {
            return UnrarHeadertype.SubHeader;
        }
        if (UnrarHeadertype.SignHeader.equals(type)) {
            return UnrarHeadertype.SignHeader;
        }
        if (UnrarHeadertype.ProtectHeader.equals(type)) {
            return UnrarHeadertype.ProtectHeader;
        }
        if (UnrarHeadertype.CommHeader.equals(type)) {
            return UnrarHeadertype.CommHeader;
        }
        if (UnrarHeadertype.AvHeader.equals(type)) {
            return UnrarHeadertype.AvHeader;
        }
        return null;
    }

    /**
     * Gives the archive header size, rounded up to a multiple of 16 when requested.
     *
     * @return the archive header size
     */
    public final short getAlignedSize(boolean withEncryption) {
        short size = headSize;
        if (withEncryption) {
            // ~size + 1 is -size, and masking with 15 gives the padding to the next multiple of
            // 16. For example, 23 gains 9 to become 32, while 32 gains 0.
            size += (short) (~size + 1 & 15);
        }
        return size;
    }

}
