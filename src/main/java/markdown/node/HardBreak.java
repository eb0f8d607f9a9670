package markdown.node;

import support.NodeVisitor;

/**
 * Inline node with no content; toString prints "HardBreak{}".
 */
public final class HardBreak extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
