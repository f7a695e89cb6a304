package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Where the SIP core keeps its files in the app's private files folder. getPath() is the core's
 * own (user) configuration, ".linphonerc", which the core writes as it runs; RootService deletes
 * it before creating the core so that each start builds the configuration again from the app's
 * settings and the factory "linphonerc".
 */
public class FilePaths {

    static final String USER_CONFIG_NAME = ".linphonerc";
    static final String FACTORY_CONFIG_NAME = "linphonerc";

    private final File filesDir;

    public FilePaths(Context context) {
        this.filesDir = context.getFilesDir();
    }

    /** The core's user configuration file. */
    public String getPath() {
        return new File(filesDir, USER_CONFIG_NAME).getAbsolutePath();
    }

    /** The factory configuration, copied from the raw resource linphonerc. */
    public String getFactoryConfigPath() {
        return new File(filesDir, FACTORY_CONFIG_NAME).getAbsolutePath();
    }
}
