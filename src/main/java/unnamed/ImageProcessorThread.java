/*
 * Copies or re-encodes one chosen image into a new file and reports the result as a ChosenFile.
 * run names the target from the current time in the directory that StorageDirs gives for
 * directoryName. With compress it decodes a scaled bitmap and writes a JPEG; without it, it copies
 * the bytes unchanged. Then it fills the path, name and MIME type and calls onImageChosen. Every
 * caught failure goes through fail, which logs it and calls onError. setCallback and setContext
 * must be called before start, because run reads both fields. Without a callback, results are only
 * logged.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a chosen image (a file path, or a content:// or file:// URI of the gallery) into a file of
 * its own in the chooser's directory, scaled down to at most 1280 pixels a side and stored as a
 * JPEG when compression is asked for, and reports it to the callback from this thread.
 */
public class ImageProcessorThread extends Thread {
    /**
     * The cap applies to both width and height after scaling, and only on the compress path.
     */
    private static final int MAX_SIDE = 1280;

    private final String filePath;
    private final String directoryName;
    private final boolean compress;
    /**
     * The callback and context are not final and are set after construction. They must be in place
     * before the thread starts.
     */
    private ImageChooserCallback callback;
    private Context context;

    public ImageProcessorThread(String filePath, String directoryName, boolean compress) {
        this.filePath = filePath;
        this.directoryName = directoryName;
        this.compress = compress;
    }

    public void setCallback(ImageChooserCallback callback) {
        this.callback = callback;
    }

    /** Needed to read content:// URIs. */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            File directory = new File(StorageDirs.getOrCreateDirectory(directoryName));
            // The name comes from the millisecond clock, for example IMG_<millis>.jpg.
            String name = "IMG_" + System.currentTimeMillis();
            // An uncompressed copy keeps the source's extension so the file name matches the
            // unchanged bytes.
            String extension = compress ? "jpg" : extensionOf(filePath);
            File target = new File(directory, name + "." + extension);
            if (compress) {
                Bitmap bitmap = decodeScaled();
                if (bitmap == null) {
                    fail("Unable to read the image " + filePath);
                    return;
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    // JPEG quality 80. The stream is closed in finally even if compress throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                }
            } else {
                // The copy path neither decodes nor scales, so a file of any size is kept as is.
                InputStream in = open();
                try {
                    copy(in, target);
                } finally {
                    in.close();
                }
            }
            ChosenFile image = new ChosenFile();
            image.setPath(target.getAbsolutePath());
            image.setDisplayName(target.getName());
            // MimeTypeMap returns null for an extension it does not know, so the ChosenFile can
            // carry a null MIME type.
            image.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            if (callback != null) {
                callback.onImageChosen(image);
            }
        } catch (IOException | SecurityException e) {
            fail("Unable to process the image: " + e.getMessage());
        }
    }

    private void fail(String reason) {
        Logger2.error("ImageProcessorThread: " + reason);
        if (callback != null) {
            callback.onError(reason);
        }
    }

    private InputStream open() throws IOException {
        if (filePath.startsWith("content://")) {
            if (context == null) {
                throw new IOException("no context to read " + filePath);
            }
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(filePath));
            if (in == null) {
                throw new IOException("no content at " + filePath);
            }
            return in;
        }
        String path = filePath.startsWith("file://") ? filePath.substring(7) : filePath;
        return new FileInputStream(path);
    }

    private Bitmap decodeScaled() throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The bounds pass consumes the stream, so the second decode opens a new one.
        InputStream in = open();
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        // Unreadable bounds return null, which run reports as an unreadable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles while the longest side divided by it exceeds 2560. For 6000 px: 6000
        // gives 2, 3000 gives 4, and 1500 stops, so the decode is about 1500 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE * 2) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        in = open();
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            return null;
        }
        // The second step reaches the exact cap: 1500×1000 times 1280/1500 (≈0.853) gives
        // 1280×853.
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_SIDE) {
            float factor = (float) MAX_SIDE / longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
                    Math.round(bitmap.getHeight() * factor), true);
        }
        return bitmap;
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            // Copies in 8 KB chunks until read returns -1. Each chunk writes only the bytes
            // actually read.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /** "jpg" for "a/b/photo.JPG"; "jpg" as well when the name has none (a content URI). */
    private static String extensionOf(String path) {
        // A dot must come after the last slash and must not be the final character. So
        // "a/b.c/file" and "photo." both give "jpg".
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash && dot < path.length() - 1) {
            return path.substring(dot + 1).toLowerCase();
        }
        return "jpg";
    }
}
