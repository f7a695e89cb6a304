package unnamed;

import android.graphics.Bitmap;

import com.squareup.picasso.Cache;

/**
 * Picasso's memory cache under the names the app's caches use (AvatarCache): getBitmap, putBitmap,
 * getMaxSize and invalidate stand for Picasso's get, set, maxSize and clearKeyUri.
 */
public interface ImageCache extends Cache {

    Bitmap getBitmap(String key);

    void putBitmap(String key, Bitmap value);

    int getMaxSize();

    void invalidate(String key);

    @Override
    default Bitmap get(String key) {
        return getBitmap(key);
    }

    @Override
    default void set(String key, Bitmap bitmap) {
        putBitmap(key, bitmap);
    }

    @Override
    default int maxSize() {
        return getMaxSize();
    }

    @Override
    default void clearKeyUri(String keyPrefix) {
        invalidate(keyPrefix);
    }
}
