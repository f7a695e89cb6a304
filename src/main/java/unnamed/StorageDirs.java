/*
 * Builds the absolute path to directoryName under the external storage root and creates any
 * missing folders, so "a/b" creates both levels. A null name becomes the text "null" through
 * string concatenation.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public class StorageDirs {

    public static String getOrCreateDirectory(String directoryName) {
        File path;
        path = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator
                + directoryName);
        if (!path.exists()) {
            path.mkdirs();
        }
        return path.getAbsolutePath();
    }
}
