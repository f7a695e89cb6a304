package unnamed;

import java.io.File;

/**
 * A file or folder shown by the image chooser. Folders carry "Folder" as their path, the path of
 * one of their images as title (the thumbnail) and their image count as position; single images
 * carry "Image". Items sort by file name, ignoring case.
 */
public class FileItem implements Comparable<FileItem> {
    private final File file;
    private String path;
    private String title;
    private int position;

    public FileItem(File file, String path) {
        this.file = file;
        this.path = path;
        this.title = file != null ? file.getName() : "";
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int compareTo(FileItem other) {
        String name = file != null ? file.getName() : "";
        String otherName = other.file != null ? other.file.getName() : "";
        return name.compareToIgnoreCase(otherName);
    }
}
