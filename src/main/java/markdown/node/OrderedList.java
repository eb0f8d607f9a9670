/*
 * Block whose bulletChar, padding, delimiter and startNumber stay null until set, while
 * markerOffset starts at 0.
 */
package markdown.node;

import support.NodeVisitor;

public final class OrderedList extends Block {
    public String bulletChar;
    public String padding;
    public Integer delimiter;
    public Integer startNumber;
    public int markerOffset;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
