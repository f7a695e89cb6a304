/*
 * Passes a decoded bitmap, with the cache key it was requested under, to ImageLoaderFactory so the
 * base loader can cache and deliver it.
 */
package unnamed;

import android.graphics.Bitmap;

import com.android.volley.Response;

class BitmapSuccessListener implements Response.Listener<Bitmap> {

    final ImageLoaderFactory factory;
    final String cacheKey;

    BitmapSuccessListener(ImageLoaderFactory factory, final String cacheKey) {
        this.factory = factory;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onResponse(Bitmap response) {

        Logger2.debug("Response(RequestBitmap): ok");

        factory.onGetImageSuccess(cacheKey, response);
    }
}
