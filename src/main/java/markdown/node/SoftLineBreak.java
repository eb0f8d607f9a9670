/*
 * accept calls the visitor's SoftLineBreak overload, passing the node itself.
 */
package markdown.node;

import support.NodeVisitor;

/**
 * Inline node with no content; toString prints "SoftLineBreak{}".
 */
public final class SoftLineBreak extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
