/*
 * Abstract base for block nodes whose final setParent throws IllegalArgumentException for any
 * parent that is not a Block, null included.
 */
package markdown.node;

public abstract class Block extends Node {

    @Override
    public final void setParent(Node parent) {
        if (!(parent instanceof Block)) {
            throw new IllegalArgumentException("Parent of block must also be block (can not be inline)");
        }
        this.parent = parent;
    }
}
