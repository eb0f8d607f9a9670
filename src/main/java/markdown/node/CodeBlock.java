/*
 * Leaf block holding a literal string, passed to its visitor overload.
 */
package markdown.node;

import support.NodeVisitor;

public final class CodeBlock extends LeafBlock {
    public String literal;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
