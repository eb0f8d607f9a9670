package app.archive;

import app.io.ByteReader;

/** Base archive block header. */
public class BlockHeader {
    public static final P4.b log = P4.d.b(BlockHeader.class);

    public long position;

    public short headCrc = 0;

    /**
     * Header type; one of {@link HeaderType#MarkHeader MarkHeader}, {@link HeaderType#MainHeader
     * MainHeader}, {@link HeaderType#FileHeader FileHeader}, {@link HeaderType#EndArcHeader
     * EndArcHeader}, {@link HeaderType#NewSubHeader NewSubHeader}, {@link HeaderType#SubHeader
     * SubHeader}, {@link HeaderType#SignHeader SignHeader}, {@link HeaderType#ProtectHeader
     * ProtectHeader}, {@link HeaderType#CommHeader CommHeader} or {@link HeaderType#AvHeader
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
        // Goes through getHeaderType, so a type byte that matches no HeaderType makes this throw a
        // NullPointerException.
        headType = o.getHeaderType().headerByte;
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
        byte position = 0;

        headCrc = ByteReader.readShort(position, headerbytes);
        position += 2;

        // headType starts at 0, so the OR simply stores the raw byte.
        headType |= (headerbytes[position] & 0xff);
        position++;

        headFlags = ByteReader.readShort(position, headerbytes);
        position += 2;

        headSize = ByteReader.readShort(position, headerbytes);
        position += 2;
    }

    /** @return the header type, or null if the type byte matches none */
    public final HeaderType getHeaderType() {
        // The checks run in this order, and the first match wins.
        byte type = headType;
        if (HeaderType.MarkHeader.matches(type)) {
            return HeaderType.MarkHeader;
        }
        if (HeaderType.MainHeader.matches(type)) {
            return HeaderType.MainHeader;
        }
        if (HeaderType.FileHeader.matches(type)) {
            return HeaderType.FileHeader;
        }
        if (HeaderType.EndArcHeader.matches(type)) {
            return HeaderType.EndArcHeader;
        }
        if (HeaderType.NewSubHeader.matches(type)) {
            return HeaderType.NewSubHeader;
        }
        if (HeaderType.SubHeader.matches(type)) {
            return HeaderType.SubHeader;
        }
        if (HeaderType.SignHeader.matches(type)) {
            return HeaderType.SignHeader;
        }
        if (HeaderType.ProtectHeader.matches(type)) {
            return HeaderType.ProtectHeader;
        }
        if (HeaderType.CommHeader.matches(type)) {
            return HeaderType.CommHeader;
        }
        if (HeaderType.AvHeader.matches(type)) {
            return HeaderType.AvHeader;
        }
        return null;
    }

    /**
     * Gives the archive header size, rounded up to a multiple of 16 when requested.
     *
     * @return the archive header size
     */
    public final short getAlignedSize(boolean remove) {
        short size = headSize;
        if (remove) {
            // ~size + 1 is -size, and masking with 15 gives the padding to the next multiple of
            // 16. For example, 23 gains 9 to become 32, while 32 gains 0.
            size += (short) (~size + 1 & 15);
        }
        return size;
    }

}
