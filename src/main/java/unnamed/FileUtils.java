package unnamed;

import java.io.File;

/**
 * Folders of the image chooser. Pictures taken with its camera go to the "Camera" folder below
 * the app's folder (FileUtil.getAppPath), next to the chat's own folders.
 */
public final class FileUtils {
    private static final String CAMERA_FOLDER = "Camera";

    private FileUtils() {
    }

    /** The camera's folder, made when missing. */
    public static File getImageChooserDir() {
        File dir = new File(FileUtil.getAppPath(), CAMERA_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Where a picked picture is copied before it is rotated, cropped or captioned: the app's temp
     * folder (FileUtil), made when missing.
     */
    public static File getTempDirectory() {
        return FileUtil.getTempDirectory();
    }

    /** Copies a picked file to destination; false when that fails. */
    public static boolean copyFile(File source, File destination) {
        return StorageUtils.copyFile(source, destination);
    }
}
