/*
 * An image request that sets its own headers on each fetch: a form content type, the session user
 * agent, and the app token read from the loader's SessionManager when the headers are built.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

class BitmapRequest extends ImageRequest {

    final ImageLoaderFactory factory;

    BitmapRequest(ImageLoaderFactory factory, String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        this.factory = factory;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Logger2.debug("Header: " + "Content-Type = application/x-www-form-urlencoded");
        // The user agent comes from the context held by the factory, so that factory must carry a
        // usable context.
        String ua = SessionManager.getUserAgent(factory.context);
        headers.put("User-Agent", ua);
        Logger2.debug("User-Agent: " + ua);

        // The token is read each time headers are built rather than stored, so a token later
        // changed in SessionManager applies to later fetches.
        String token = factory.queue.getToken();
        headers.put("X-frSIP-App-Token", token);
        Logger2.debug("Header: " + "X-frSIP-Mobile = " + "<hidden>");
        return headers;
    }
}
