/*
 * Block node with no fields of its own that passes itself to the visitor.
 */
package markdown.node;

import support.NodeVisitor;

public final class ThematicBreak extends Block {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
