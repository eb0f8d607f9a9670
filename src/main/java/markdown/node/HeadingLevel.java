/*
 * Block node carrying an int level, 0 until set, passed to the visitor.
 */
package markdown.node;

import support.NodeVisitor;

public final class HeadingLevel extends Block {
    public int level;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
