package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The working copies of the image chooser: each picked picture is copied to the temp folder
 * (FileUtils.getTempDirectory) before it is rotated, cropped or captioned, and this keeps which
 * copy belongs to which original path.
 */
public final class TempFileManager {

    private static TempFileManager instance;

    private final Map<String, File> files = new HashMap<>();

    private TempFileManager() {
    }

    public static synchronized TempFileManager getInstance() {
        if (instance == null) {
            instance = new TempFileManager();
        }
        return instance;
    }

    /** Records the working copy of the picture at originalPath. */
    public synchronized void addFile(String originalPath, File copy) {
        files.put(originalPath, copy);
    }

    /** The working copy of the picture at originalPath, or null when none was made. */
    public synchronized File getFile(String originalPath) {
        return files.get(originalPath);
    }

    /** Deletes every working copy, e.g. when the user leaves the chooser without sending. */
    public synchronized void deleteAllFiles() {
        for (File file : files.values()) {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        files.clear();
        deleteUnusedFiles();
    }

    /**
     * Deletes the files of the temp folder that are no working copy of a picked picture (copies of
     * pictures removed from the selection, or left from an earlier run).
     */
    public synchronized void deleteUnusedFiles() {
        File tempDirectory = FileUtils.getTempDirectory();
        File[] present = tempDirectory != null ? tempDirectory.listFiles() : null;
        if (present == null) {
            return;
        }
        Set<String> used = new HashSet<>();
        for (File file : files.values()) {
            if (file != null) {
                used.add(file.getAbsolutePath());
            }
        }
        for (File file : present) {
            if (file.isFile() && !used.contains(file.getAbsolutePath())) {
                file.delete();
            }
        }
    }
}
