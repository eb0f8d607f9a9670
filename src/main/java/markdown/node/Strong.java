package markdown.node;

import support.NodeVisitor;

/**
 * Inline node; toString prints "Strong{}".
 */
public final class Strong extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
