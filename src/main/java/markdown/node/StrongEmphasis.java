/*
 * accept calls the visitor's StrongEmphasis overload, passing the node itself.
 */
package markdown.node;

import support.NodeVisitor;

/**
 * Inline node; toString prints "StrongEmphasis{}".
 */
public final class StrongEmphasis extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
