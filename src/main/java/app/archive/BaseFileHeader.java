package app.archive;

/** Header of a sub-block; the typed sub-blocks log their own fields after these. */
public class BaseFileHeader extends LargeFileHeader {
    public BaseFileHeader(BaseFileHeader o) {
        super(o);
    }

    /** Logs the common block fields. */
    public void logHeaderFields() {
        if (log.isInfoEnabled()) {
            log.info("HeaderType: {}", getHeaderType());
            log.info("HeadCRC: {}", headCrc);
            log.info("Flags: {}", headFlags);
            log.info("HeaderSize: {}", headSize);
            log.info("Position in file: {}", position);
        }
    }
}
