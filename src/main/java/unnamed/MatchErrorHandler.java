/*
 * Turns a failed time-slot match request into a MatchListener callback after the base error
 * handling has run, and marks an HTTP 403 failure as an authorization error.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;

public final class MatchErrorHandler extends ExtensionRequest.ErrorResponseListener {
    final TimeSlotStatusMatcher.MatchListener listener;
    final Context context;
    final SessionManager requestQueue;
    final ExtensionRequest.ApiEndpoint endpoint;

    MatchErrorHandler(TimeSlotStatusMatcher.MatchListener listener, Context context, SessionManager requestQueue, ExtensionRequest.ApiEndpoint endpoint, Context context2, SessionManager requestQueue2, ExtensionRequest.ApiEndpoint endpoint2) {
        super(context2, requestQueue2, endpoint2);
        this.listener = listener;
        this.context = context;
        this.requestQueue = requestQueue;
        this.endpoint = endpoint;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // False for a null error or one without a network response; true only when that response's
        // status code is 403.
        boolean authError = (error != null ? error.networkResponse : null) != null && error.networkResponse.statusCode == 403;
        TimeSlotStatusMatcher.MatchListener matchListener = listener;
        if (matchListener != null) {
            String message;
            // When there is no message, String.valueOf supplies one: "null" for a null error,
            // otherwise the error's toString.
            if (error == null || (message = error.getMessage()) == null) {
                message = String.valueOf(error);
            }
            matchListener.onMatchError(authError, message);
        }
    }
}
