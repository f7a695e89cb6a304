package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory layer of the avatar cache: bitmaps by key, the least recently used dropped once
 * they take more than an eighth of the app's heap. The files on disk stay the full cache.
 */
public class MemoryBitmapCache {
    private final LruCache<String, Bitmap> bitmaps;

    public MemoryBitmapCache() {
        int maxKilobytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, Integer.MAX_VALUE);
        bitmaps = new LruCache<String, Bitmap>(Math.max(maxKilobytes, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(bitmap.getByteCount() / 1024, 1);
            }
        };
    }

    /** The bitmap stored under key, or null. */
    public Bitmap get(String key) {
        return key != null ? bitmaps.get(key) : null;
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            bitmaps.put(key, bitmap);
        }
    }

    public void clear() {
        bitmaps.evictAll();
    }
}
