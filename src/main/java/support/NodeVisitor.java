/*
 * A visitor with one overload per node class: inside each node's accept, visit(this) picks the
 * overload from that class's own static type. There are 21 overloads and no defaults, so an
 * implementor must handle every one. Adding a node class means adding an overload here and
 * implementing it everywhere.
 */
package support;

import markdown.node.BlockQuote;
import markdown.node.CodeBlock;
import markdown.node.Document;
import markdown.node.Emphasis;
import markdown.node.FencedCodeBlock;
import markdown.node.HardLineBreak;
import markdown.node.Heading;
import markdown.node.HeadingLevel;
import markdown.node.HtmlBlock;
import markdown.node.Image;
import markdown.node.IndentedCodeBlock;
import markdown.node.Code;
import markdown.node.Link;
import markdown.node.ListItem;
import markdown.node.LiteralNode;
import markdown.node.OrderedList;
import markdown.node.Paragraph;
import markdown.node.SoftLineBreak;
import markdown.node.StrongEmphasis;
import markdown.node.Text;
import markdown.node.ThematicBreak;

/** Walks a Markdown tree: each node's accept calls the visit for its class. */
public interface NodeVisitor {
    void visit(BlockQuote blockQuote);

    void visit(CodeBlock codeBlock);

    void visit(Document document);

    void visit(Emphasis emphasis);

    void visit(FencedCodeBlock fencedCodeBlock);

    void visit(HardLineBreak hardLineBreak);

    void visit(Heading heading);

    void visit(HeadingLevel headingLevel);

    void visit(HtmlBlock htmlBlock);

    void visit(Image image);

    /**
     * An IndentedCodeBlock comes here, not to visit(CodeBlock), because its accept passes this
     * with the IndentedCodeBlock type.
     */
    void visit(IndentedCodeBlock indentedCodeBlock);

    void visit(Code code);

    void visit(Link link);

    void visit(ListItem listItem);

    void visit(LiteralNode literalNode);

    void visit(OrderedList orderedList);

    void visit(Paragraph paragraph);

    void visit(SoftLineBreak softLineBreak);

    void visit(StrongEmphasis strongEmphasis);

    void visit(Text text);

    void visit(ThematicBreak thematicBreak);
}
