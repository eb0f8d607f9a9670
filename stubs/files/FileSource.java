// Stand-in for the unidentified library interface that AppUtils implements (R8 left it as
// files.FileSource): the called member only.
package files;

import java.io.File;
import java.util.ArrayList;

public interface FileSource {
    ArrayList<File> existingFiles();
}
