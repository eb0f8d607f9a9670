/*
 * Holds an insertion-ordered map, empty at creation, and the fixed class FencedCodeBlock.
 */
package markdown.node;

import java.util.LinkedHashMap;

public final class NodeRegistry {
    public final LinkedHashMap nodesByName = new LinkedHashMap<>();
    public final Class nodeType = FencedCodeBlock.class;
}
