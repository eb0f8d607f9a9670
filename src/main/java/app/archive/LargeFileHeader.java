/*
 * Block header that adds dataSize and fileSize. The copy constructor sets both of them from the
 * source's fileSize.
 */
package app.archive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Block header carrying two size fields. */
public class LargeFileHeader extends BlockHeader {
    public static final Logger log2 = LoggerFactory.getLogger(LargeFileHeader.class);
	public long dataSize;
    public long fileSize;
	
	public LargeFileHeader() {
	}

	public LargeFileHeader(BlockHeader o) {
		super(o);
	}

	public LargeFileHeader(LargeFileHeader o) {
		super(o);
		this.fileSize = dataSize = o.fileSize;
		position = o.position;
	}
}
