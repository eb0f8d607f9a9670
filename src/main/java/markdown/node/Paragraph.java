/*
 * Leaf block with a boxed tabStop and a literal, both null until assigned.
 */
package markdown.node;

import support.NodeVisitor;

public final class Paragraph extends LeafBlock {
    public Integer tabStop;
    public String literal;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
