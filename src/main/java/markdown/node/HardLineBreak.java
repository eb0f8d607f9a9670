/*
 * accept calls the visitor's HardLineBreak overload, passing the node itself.
 */
package markdown.node;

import support.NodeVisitor;

/**
 * Inline node with no content; toString prints "HardLineBreak{}".
 */
public final class HardLineBreak extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
