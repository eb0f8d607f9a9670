/*
 * Inline node with destination and title strings, both null until assigned.
 */
package markdown.node;

import support.NodeVisitor;

public final class Image extends Node {
    public String destination;
    public String title;

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final String toStringAttributes() {
        // Null values print as is, for example destination=a.png, title=null.
        return "destination=" + this.destination + ", title=" + this.title;
    }
}
