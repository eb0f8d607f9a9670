// Stand-in for the unidentified SDK's fetch callback (R8 left it as callbacks.TaskCallback): the called
// constructor only.
package callbacks;

import app.model.ByteReader;

public class TaskCallback {
    public TaskCallback(ByteReader reader, int kind) {
    }
}
