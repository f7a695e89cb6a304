package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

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
        return new BitmapRequest(this, requestUrl, new BitmapSuccessListener(this, cacheKey), maxWidth, maxHeight,
                scaleType, Bitmap.Config.RGB_565, new BitmapErrorListener(this, cacheKey));
    }
}
