/*
 * accept calls the visitor's Code overload, so each visitor decides what a Code node does.
 */
package markdown.node;

import support.NodeVisitor;

/**
 * Inline node extending Node directly; its literal starts out null.
 */
public final class Code extends Node {
    public String literal;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
