/*
 * Turns a failed SetTimeSlotPriority request into TimeSlotPriorityCallback.onFailure after the
 * base ErrorResponseListener has handled it. The flag marks an HTTP 403, and the message is the
 * error's own text, or else its string form.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

import android.content.Context;

public final class TimeSlotPriorityErrorHandler extends ExtensionRequest.ErrorResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final TimeSlotPriorityApi.TimeSlotPriorityCallback callback;
    final Context context;
    final SessionManager requestQueue;

    /**
     * TimeSlotPriorityApi passes the same context, SessionManager and endpoint both to the base
     * listener and into these fields.
     */
    TimeSlotPriorityErrorHandler(TimeSlotPriorityApi.TimeSlotPriorityCallback callback, Context context, SessionManager requestQueue, ExtensionRequest.ApiEndpoint action, Context baseContext, SessionManager baseRequestQueue, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseContext, baseRequestQueue, baseAction);
        this.callback = callback;
        this.context = context;
        this.requestQueue = requestQueue;
        this.action = action;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handling always runs first, whether or not a callback is set.
        super.onErrorResponse(error);
        NetworkResponse response;
        boolean forbidden = false;
        int statusCode;
        if (error != null && (response = error.networkResponse) != null) {
            statusCode = response.statusCode;
        } else {
            // If error is null or carries no HTTP reply, the status is 0, and 0 never marks the
            // failure as forbidden.
            statusCode = 0;
        }

        // HTTP 403 is reported to the callback as forbidden
        if (statusCode == 403) {
            forbidden = true;
        }

        TimeSlotPriorityApi.TimeSlotPriorityCallback currentCallback = this.callback;
        if (currentCallback != null) {
            String message;
            if (error != null) {
                message = error.getMessage();
                if (message != null) {
                    currentCallback.onFailure(forbidden, message);
                    return;
                }
            }

            // Used when error or its message is null; String.valueOf yields "null" for a null
            // error and toString otherwise.
            message = String.valueOf(error);
            currentCallback.onFailure(forbidden, message);
        }

    }
}
