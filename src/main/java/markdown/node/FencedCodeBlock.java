/*
 * Block holding info, literal and fence strings, each null until assigned; accept passes it to the
 * visitor.
 */
package markdown.node;

import support.NodeVisitor;

public final class FencedCodeBlock extends Block {
    public String info;
    public String literal;
    public String fence;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
