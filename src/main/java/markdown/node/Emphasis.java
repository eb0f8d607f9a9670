/*
 * Inline node with no fields; because it extends Node directly, any parent is accepted.
 */
package markdown.node;

import support.NodeVisitor;

public final class Emphasis extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
