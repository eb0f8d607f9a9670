// Stand-in for a plugin's database operation result (sqflite-style; the plugin is not identified and no
// registry serves it), kept under the tree's name.
package database;

import java.io.Serializable;
import java.util.HashMap;

public interface OperationResult {
    void success(Serializable result);

    void error(String message, HashMap<?, ?> details);
}
