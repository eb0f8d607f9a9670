package app.archive;

import app.io.ByteReader;

/** Header whose optional fields are selected by its flags. */
public final class OptionalFieldsHeader extends BlockHeader {
    public OptionalFieldsHeader(BlockHeader blockHeader, byte[] bytes) {
        super(blockHeader);
        int cursor = 0;

        // Flag 2 puts a 4-byte field first, which moves the flag-8 short from offset 0 to offset
        // 4.
        if ((headFlags & 2) != 0) {
            ByteReader.readInt(0, bytes);
            cursor = 4;
        }
        if ((headFlags & 8) != 0) {
            ByteReader.readShort(cursor, bytes);
        }
    }
}
