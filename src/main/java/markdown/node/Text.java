/*
 * Inline node holding a literal string, null until assigned.
 */
package markdown.node;

import support.NodeVisitor;

public final class Text extends Node {
    public String literal;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
