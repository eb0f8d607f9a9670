// Stand-in for an unidentified library's table reader, kept under the tree's name.
package engine;

import java.io.EOFException;

public interface TableReader {
    TableEntry readTable(String name) throws EOFException;
}
