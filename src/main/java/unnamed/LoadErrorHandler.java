/*
 * Turns a failed status-and-time-slot load request into a LoadListener callback after the base
 * error handling has run, and flags HTTP 403 failures as authorization errors.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;

public final class LoadErrorHandler extends ExtensionRequest.ErrorResponseListener {
    final TimeSlotLoader.LoadListener listener;
    final Context context;
    final SessionManager requestQueue;
    final ExtensionRequest.ApiEndpoint endpoint;

    LoadErrorHandler(TimeSlotLoader.LoadListener listener, Context context, SessionManager requestQueue, ExtensionRequest.ApiEndpoint endpoint, Context context2, SessionManager requestQueue2, ExtensionRequest.ApiEndpoint endpoint2) {
        super(context2, requestQueue2, endpoint2);
        this.listener = listener;
        this.context = context;
        this.requestQueue = requestQueue;
        this.endpoint = endpoint;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // True only when the error carries a network response with status code 403; a null error
        // or one without a response gives false.
        boolean authError = (error != null ? error.networkResponse : null) != null && error.networkResponse.statusCode == 403;
        TimeSlotLoader.LoadListener loadListener = listener;
        if (loadListener != null) {
            String message;
            // Falls back to String.valueOf, which gives "null" for a null error and the error's
            // toString otherwise.
            if (error == null || (message = error.getMessage()) == null) {
                message = String.valueOf(error);
            }
            loadListener.onLoadError(authError, message);
        }
    }
}
