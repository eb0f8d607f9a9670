package markdown.node;

import support.NodeVisitor;

/**
 * The literal is null until assigned; toStringAttributes stays empty.
 */
public final class HtmlBlock extends Block {
    public String literal;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
