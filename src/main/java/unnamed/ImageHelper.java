package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files picked for a chat: the intent that picks any openable file, the check a file must pass
 * before it is sent, and the preparation of a picked picture (upright, bounded size).
 */
public final class ImageHelper {

    /** The longest side, in pixels, of a prepared picture. */
    private static final int MAX_SIDE = 1280;

    private ImageHelper() {
    }

    /** Picks one openable file of any type. */
    public static Intent createFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** True for an existing, readable, non-empty plain file. */
    public static boolean isValidFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead() && file.length() > 0;
    }

    /**
     * Rewrites the picture at path as a JPEG, turned upright by its EXIF orientation and
     * scaled down to at most MAX_SIDE pixels a side. False when it cannot be decoded or written.
     */
    public static boolean processImage(String path) {
        if (!isValidFile(path)) {
            return false;
        }
        File file = new File(path);
        Bitmap bitmap = BitmapUtils.loadRotatedBitmap(file, MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
