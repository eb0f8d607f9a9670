/*
 * Plain mutable record of stream offset, sizes, label and status fields.
 */
package input.keyembedder;

public final class StreamInfo {
    public long offset;
    public long length;
    public String label;
    public long capacity;
    public int count;
    public int flags;
    public boolean complete;
}
