package app.archive;

/** A copied archive block header. */
public final class CopiedBlockHeader extends BlockHeader {
    /**
     * Copies the header fields through the BlockHeader copy constructor.
     */
    public CopiedBlockHeader(BlockHeader blockHeader) {
        super(blockHeader);
    }
}
