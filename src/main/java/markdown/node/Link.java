/*
 * Inline node whose destination and title are fixed by the constructor and may each be null.
 */
package markdown.node;

import support.NodeVisitor;

public final class Link extends Node {
    public final String destination;
    public final String title;

    public Link(String destination, String title) {
        this.destination = destination;
        this.title = title;
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final String toStringAttributes() {
        // Node.toString wraps this, so Link("u", null) prints Link{destination=u, title=null}.
        return "destination=" + this.destination + ", title=" + this.title;
    }

}
