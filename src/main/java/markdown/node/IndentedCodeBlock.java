/*
 * A block node whose literal starts null; accept calls the visitor's IndentedCodeBlock overload.
 */
package markdown.node;

import support.NodeVisitor;

public final class IndentedCodeBlock extends Block {
    public String literal;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
