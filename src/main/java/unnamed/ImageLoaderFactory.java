/*
 * A Volley image loader whose requests are BitmapRequests, so image fetches carry the session
 * headers. Each request gets a success listener and an error listener bound to its cache key, and
 * both hand their result back here to the base loader's handlers. The SessionManager and context
 * fields are read by BitmapRequest when it builds headers.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

class ImageLoaderFactory extends com.android.volley.toolbox.ImageLoader {

    final SessionManager queue;
    final Context context;

    ImageLoaderFactory(SessionManager queue, RequestQueue requestQueue, ImageCache imageCache, Context context) {
        super(requestQueue, imageCache);
        this.queue = queue;
        this.context = context;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        // RGB_565 decodes at two bytes per pixel instead of four, halving bitmap memory but
        // dropping alpha.
        return new BitmapRequest(this, requestUrl, new BitmapSuccessListener(this, cacheKey), maxWidth, maxHeight,
                scaleType, Bitmap.Config.RGB_565, new BitmapErrorListener(this, cacheKey));
    }

    // Volley keeps these two protected; redeclared here (same package as the listeners) so that
    // BitmapSuccessListener and BitmapErrorListener can hand their results to this loader.
    @Override
    protected void onGetImageSuccess(String cacheKey, Bitmap response) {
        super.onGetImageSuccess(cacheKey, response);
    }

    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        super.onGetImageError(cacheKey, error);
    }
}
