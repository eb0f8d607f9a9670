/*
 * Base of the markdown tree: each node links to its parent, its first and last child and its
 * previous and next sibling, so children form a doubly linked list. appendChild and unlink are the
 * operations that keep these links consistent on both sides. Subclasses supply accept for visitor
 * dispatch and may add text to toString.
 */
package markdown.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import support.NodeVisitor;

public abstract class Node {
    public Node parent = null;
    public Node firstChild = null;
    public Node lastChild = null;
    public Node prev = null;
    public Node next = null;

    /**
     * A separate list of source spans, not kept in step with the sibling links.
     */
    public ArrayList sourceSpans = null;

    /**
     * Unlinking first detaches a child that is moved from another parent; if setParent then
     * rejects the new parent, the child is already out of its old place and stays unattached.
     */
    public void appendChild(Node child) {
        child.unlink();
        child.setParent(this);
        if (this.lastChild != null) {
            this.lastChild.next = child;
            child.prev = this.lastChild;
        } else {
            this.firstChild = child;
        }
        this.lastChild = child;
    }

    /**
     * Callers get a read-only view; changes go through setSourceSpans.
     */
    public final List getSourceSpans() {
        return this.sourceSpans != null
                ? Collections.unmodifiableList(this.sourceSpans)
                : Collections.emptyList();
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public final void setSourceSpans(List sourceSpans) {
        // An empty list is stored as null, so getSourceSpans returns an empty list; a non-empty
        // one is copied.
        if (sourceSpans.isEmpty()) {
            this.sourceSpans = null;
        } else {
            this.sourceSpans = new ArrayList<>(sourceSpans);
        }
    }

    public abstract void accept(NodeVisitor visitor);

    public String toStringAttributes() {
        return "";
    }

    public final void unlink() {
        // The siblings are joined around this node; as first or last child it moves the parent's
        // firstChild or lastChild, and as only child it sets both to null.
        if (this.prev != null) {
            this.prev.next = this.next;
        } else if (this.parent != null) {
            this.parent.firstChild = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        } else if (this.parent != null) {
            this.parent.lastChild = this.prev;
        }
        this.parent = null;
        this.next = null;
        this.prev = null;
    }

    @Override
    public final String toString() {
        // An Image with destination a.png and no title prints Image{destination=a.png,
        // title=null}.
        return this.getClass().getSimpleName() + "{" + this.toStringAttributes() + "}";
    }

}
