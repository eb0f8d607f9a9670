/*
 * Block node with no fields of its own; accept passes it to the visitor.
 */
package markdown.node;

import support.NodeVisitor;

public final class ListItem extends Block {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
