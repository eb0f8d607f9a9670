package app.archive;

/** Block header carrying two size fields. */
public class LargeFileHeader extends BlockHeader {
    public static final P4.b log2 = P4.d.b(LargeFileHeader.class);
	public long dataSize;
    public long fileSize;
	
	public LargeFileHeader() {
	}

	public LargeFileHeader(BlockHeader o) {
		super(o);
	}

	public LargeFileHeader(LargeFileHeader o) {
		super(o);
		// Both dataSize and fileSize are set from o.fileSize.
		this.fileSize = dataSize = o.fileSize;
		position = o.position;
	}
}
