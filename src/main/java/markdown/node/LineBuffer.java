package markdown.node;

import java.util.ArrayList;
import java.util.List;

import org.commonmark.node.SourceSpan;
import org.commonmark.parser.SourceLine;

public final class LineBuffer {
    /**
     * Null when built with LineBuffer(int) until the first non-empty append.
     */
    public ArrayList lines;

    public LineBuffer() {
        lines = new ArrayList<>();
    }

    /** Leaves the backing list unset; it is created on the first append. */
    public LineBuffer(int ignored) {}

    /**
     * Appends ranges. A range that starts exactly where the last buffered
     * range ends is merged into that range.
     */
    public void addAll(List<SourceSpan> contentRanges) {
        // Empty input returns before the list is allocated.
        if (contentRanges.isEmpty()) {
            return;
        } else if (this.lines == null) {
            this.lines = new ArrayList<>();
        }

        if (this.lines.isEmpty()) {
            this.lines.addAll(contentRanges);
            return;
        }

        int last = this.lines.size() - 1;
        SourceSpan previous = (SourceSpan) this.lines.get(last);
        SourceSpan first = contentRanges.get(0);
        // Example: a previous range at offset 10 with length 5 and a new one at offset 15 with
        // length 3 become one range at offset 10 with length 8. The previous range keeps its line
        // and column.
        if (previous.getInputIndex() + previous.getLength() == first.getInputIndex()) {
            this.lines.set(last, SourceSpan.of(previous.getLineIndex(), previous.getColumnIndex(), previous.getInputIndex(), previous.getLength() + first.getLength()));
            this.lines.addAll(contentRanges.subList(1, contentRanges.size()));
            return;
        }
        this.lines.addAll(contentRanges);
    }

    /** The buffered lines' content joined by newlines. */
    public String getContent() {
        // Example: lines "a" and "b" give "a\nb", with no trailing newline. An empty buffer gives
        // "". A null list throws NullPointerException.
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < this.lines.size(); index++) {
            if (index != 0) {
                builder.append('\n');
            }
            builder.append(((SourceLine) this.lines.get(index)).getContent());
        }
        return builder.toString();
    }

    /**
     * Entries whose range is null are left out; the result is a new list each call.
     */
    public ArrayList<SourceSpan> getSourceSpans() {
        ArrayList<SourceSpan> ranges = new ArrayList<>();
        for (Object item : lines) {
            SourceSpan range = item instanceof SourceSpan ? (SourceSpan) item : ((SourceLine) item).getSourceSpan();
            if (range != null) {
                ranges.add(range);
            }
        }
        return ranges;
    }
}
