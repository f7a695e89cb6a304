/*
 * Forwards a failed image load to ImageLoaderFactory, keyed by its cache key, after logging it.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class BitmapErrorListener implements Response.ErrorListener {

    final ImageLoaderFactory factory;
    final String cacheKey;

    BitmapErrorListener(ImageLoaderFactory factory, final String cacheKey) {
        this.factory = factory;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The status code is logged only when the server answered; otherwise that field is empty.
        Logger2.debug("Error(RequestBitmap): " + error.getMessage() + " " + error.toString() + " " + (error.networkResponse != null ? error.networkResponse.statusCode : ""));

        factory.onGetImageError(cacheKey, error);
    }
}
