/*
 * Block node with no fields of its own; accept calls the visitor's Document overload.
 */
package markdown.node;

import support.NodeVisitor;

public final class Document extends Block {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
