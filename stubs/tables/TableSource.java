// Stand-in for an unidentified library's table source (no registry known to serve it), kept under the
// tree's name.
package tables;

import engine.TableEntry;
import java.io.EOFException;

public interface TableSource {
    TableEntry getTable(String name) throws EOFException;
}
