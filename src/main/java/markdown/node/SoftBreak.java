package markdown.node;

import support.NodeVisitor;

/**
 * Inline node with no content; toString prints "SoftBreak{}".
 */
public final class SoftBreak extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
