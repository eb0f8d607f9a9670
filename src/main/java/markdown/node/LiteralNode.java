/*
 * Inline node holding a mutable literal string, first set by its constructor.
 */
package markdown.node;

import support.NodeVisitor;

public final class LiteralNode extends Node {
    public String literal;

    public LiteralNode(String literal) {
        this.literal = literal;
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final String toStringAttributes() {
        // Gives, for example, literal=abc inside Node.toString's braces.
        return "literal=" + this.literal;
    }
}
