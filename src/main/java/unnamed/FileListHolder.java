package unnamed;

import java.util.ArrayList;

/**
 * Keeps the image chooser's album list while the chooser is open, so that going back to the album
 * list does not query the media store again; the chooser clears it when it closes.
 */
public final class FileListHolder {

    private static FileListHolder instance;

    private ArrayList<FileItem> files = new ArrayList<>();

    private FileListHolder() {
    }

    public static synchronized FileListHolder getInstance() {
        if (instance == null) {
            instance = new FileListHolder();
        }
        return instance;
    }

    public synchronized ArrayList<FileItem> getFiles() {
        return files;
    }

    public synchronized void setFiles(ArrayList<FileItem> files) {
        this.files = files != null ? files : new ArrayList<FileItem>();
    }

    public synchronized void clearFiles() {
        files = new ArrayList<>();
    }
}
