package unnamed;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows the pictures of chat messages (attachment thumbnails and quoted replies): local files,
 * given as a path or a file:// URI, decoded off the main thread at thumbnail size.
 */
public class ImageLoader2 {
    private static final int THUMBNAIL_SIZE = 300;

    private final ImageLoader loader;

    public ImageLoader2(Context context) {
        this.loader = new ImageLoader(context);
    }

    public void displayImage(String uri, ImageView imageView) {
        String path = uri != null && uri.startsWith("file://") ? uri.substring(7) : uri;
        loader.displayImage(path, imageView, THUMBNAIL_SIZE);
    }

    /** Forgets every decoded picture, so files that changed (a new photo) are read again. */
    public void clearCache() {
        loader.clearCache();
    }
}
