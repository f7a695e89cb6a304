package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

class ImageLoaderFactory extends rc {

    final RequestQueue queue;
    final Context context;

    ImageLoaderFactory(RequestQueue queue, qk requestQueue, rc.b imageCache, Context context) {
        super(requestQueue, imageCache);
        this.queue = queue;
        this.context = context;
    }

    @Override
    protected qj<Bitmap> a(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        return new BitmapRequest(this, requestUrl, new BitmapSuccessListener(this, cacheKey), maxWidth, maxHeight,
                scaleType, Bitmap.Config.RGB_565, new BitmapErrorListener(this, cacheKey));
    }
}
