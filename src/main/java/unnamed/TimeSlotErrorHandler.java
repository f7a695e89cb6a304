/*
 * Turns a failed CreateTimeSlot request into onFailure on the caller's callback, after the base
 * listener has handled the error. The callback's isForbidden flag is true only when the server
 * replied 403.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

import android.content.Context;

public final class TimeSlotErrorHandler extends ExtensionRequest.ErrorResponseListener {

    final TimeSlotUpdater.TimeSlotCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;
    final Context context;
    final SessionManager sessionManager;

    /**
     * TimeSlotUpdater passes identical values for both sets, so the fields hold the base class's
     * arguments.
     */
    TimeSlotErrorHandler(TimeSlotUpdater.TimeSlotCallback callback, Context context, SessionManager sessionManager, ExtensionRequest.ApiEndpoint createTimeSlot, Context context2, SessionManager sessionManager2, ExtensionRequest.ApiEndpoint createTimeSlot2) {
        super(context2, sessionManager2, createTimeSlot2);
        this.callback = callback;
        this.context = context;
        this.sessionManager = sessionManager;
        this.endpoint = createTimeSlot;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse it;
        super.onErrorResponse(error);
        // Example: 403 gives true, 500 gives false, and a null error or absent networkResponse
        // counts as 0 and gives false.
        boolean isForbidden = (error == null || (it = error.networkResponse) == null ? 0 : it.statusCode) == 403;
        TimeSlotUpdater.TimeSlotCallback listener = callback;
        if (listener != null) {
            // The error's message, else String.valueOf(error), which gives "null" for a null
            // error.
            String message = error == null || (message = error.getMessage()) == null ? String.valueOf(error) : message;
            listener.onFailure(isForbidden, message);
        }
    }
}
