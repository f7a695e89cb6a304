package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

class BitmapRequest extends rd {

    final ImageLoaderFactory factory;

    BitmapRequest(ImageLoaderFactory factory, String url, ql.b<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, ql.a errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        this.factory = factory;
    }

    @Override
    public Map<String, String> h() throws pw {
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Logger2.debug("Header: " + "Content-Type = application/x-www-form-urlencoded");
        String ua = RequestQueue.getUserAgent(factory.context);
        headers.put("User-Agent", ua);
        Logger2.debug("User-Agent: " + ua);

        String token = factory.queue.getToken();
        headers.put("X-frSIP-App-Token", token);
        Logger2.debug("Header: " + "X-frSIP-Mobile = " + "<hidden>");
        return headers;
    }
}
