package unnamed;

import android.content.Context;

import java.io.File;

/**
 * The logging module: makes the "logs" folder under the app's files folder, where the file logger
 * writes and which the diagnose screen and the debug log upload zip (they list it and expect it
 * to exist).
 */
public final class FirstModule implements ModuleInitializer.Module {

    private File logsDirectory;

    @Override
    public void onInstall(Context appContext) {
        logsDirectory = new File(appContext.getFilesDir(), "logs");
        if (!logsDirectory.exists() && !logsDirectory.mkdirs()) {
            android.util.Log.w("FirstModule", "cannot create " + logsDirectory);
        }
    }

    public File getLogsDirectory() {
        return logsDirectory;
    }
}
