/*
 * Abstract block adding a closed flag, false until set; CodeBlock and Paragraph extend it.
 */
package markdown.node;

public abstract class LeafBlock extends Block {
    public boolean closed;
}
