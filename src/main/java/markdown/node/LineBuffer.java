package markdown.node;

import java.util.ArrayList;
import java.util.List;

import source.ContentLine;

public final class LineBuffer {
    /**
     * Null when built with LeafBlock(int) until the first non-empty append.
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
    public void appendLines(List<SourceRange> contentRanges) {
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
        SourceRange previous = (SourceRange) this.lines.get(last);
        SourceRange first = contentRanges.get(0);
        // Example: a previous range at offset 10 with length 5 and a new one at offset 15 with
        // length 3 become one range at offset 10 with length 8. The previous range keeps its line
        // and column.
        if (previous.offset + previous.length == first.offset) {
            this.lines.set(last, new SourceRange(previous.line, previous.column, previous.offset, previous.length + first.length));
            this.lines.addAll(contentRanges.subList(1, contentRanges.size()));
            return;
        }
        this.lines.addAll(contentRanges);
    }

    /** The buffered lines' content joined by newlines. */
    public String joinLines() {
        // Example: lines "a" and "b" give "a\nb", with no trailing newline. An empty buffer gives
        // "". A null list throws NullPointerException.
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < this.lines.size(); index++) {
            if (index != 0) {
                builder.append('\n');
            }
            builder.append(((ContentLine) this.lines.get(index)).content);
        }
        return builder.toString();
    }

    /**
     * Entries whose range is null are left out; the result is a new list each call.
     */
    public ArrayList<SourceRange> getRanges() {
        ArrayList<SourceRange> ranges = new ArrayList<>();
        for (Object item : lines) {
            SourceRange range = ((ContentLine) item).range;
            if (range != null) {
                ranges.add(range);
            }
        }
        return ranges;
    }
}
