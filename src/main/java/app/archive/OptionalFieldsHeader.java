/*
 * Copies a block header, then reads optional little-endian fields chosen by headFlags, keeping
 * neither value.
 */
package app.archive;

import com.github.junrar.io.Raw;

/** Header whose optional fields are selected by its flags. */
public final class OptionalFieldsHeader extends BlockHeader {
    public OptionalFieldsHeader(BlockHeader blockHeader, byte[] bytes) {
        super(blockHeader);
        int cursor = 0;

        if ((headFlags & 2) != 0) {
            Raw.readIntLittleEndian(bytes, 0);
            cursor = 4;
        }
        // The short is read at offset 4 when the int was present, otherwise at offset 0.
        if ((headFlags & 8) != 0) {
            Raw.readShortLittleEndian(bytes, cursor);
        }
    }
}
