/*
 * Passes a failed extension-list request on to the listener as a text message, after the base
 * error handler has run. The listener may be null, in which case only the base handling happens.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;

public final class ExtensionErrorCallback extends unnamed.ExtensionRequest.ErrorResponseListener {

    final unnamed.ExtensionListLoader.ExtensionListener listener;

    final Context context;

    final SessionManager requestQueue;

    final unnamed.ExtensionRequest.ApiEndpoint endpoint;

    /**
     * The first four arguments are kept on this object and the last three go to the base class;
     * ExtensionListLoader passes the same context, queue and endpoint for both.
     */
    ExtensionErrorCallback(unnamed.ExtensionListLoader.ExtensionListener listener, Context context, SessionManager frsipRequestQueue, unnamed.ExtensionRequest.ApiEndpoint apiEndpoint, Context context1, SessionManager frsipRequestQueue1, unnamed.ExtensionRequest.ApiEndpoint endpoint1) {
        super(context1, frsipRequestQueue1, endpoint1);
        this.listener = listener;
        this.context = context;
        this.requestQueue = frsipRequestQueue;
        this.endpoint = apiEndpoint;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handler runs first and always runs, whether or not a listener is attached.
        super.onErrorResponse(error);
        String errorMessage;

        unnamed.ExtensionListLoader.ExtensionListener listener = this.listener;
        if (listener != null) {
            // String.valueOf gives the error's toString, or "null" when the error itself is null,
            // so onError never receives a null string.
            if (error == null || (errorMessage = error.getMessage()) == null) {
                errorMessage = String.valueOf(error);
            }
            listener.onError(errorMessage);
        }
    }
}
