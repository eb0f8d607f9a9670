/*
 * Block header subclass that only copies another header's fields.
 */
package app.archive;

/** Plain copied-block header. */
public final class PlainHeader extends BlockHeader {
    public PlainHeader(BlockHeader blockHeader) {
        super(blockHeader);
    }
}
