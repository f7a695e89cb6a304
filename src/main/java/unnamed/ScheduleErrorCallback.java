/*
 * Passes a failed schedule request on to the ScheduleListener, flagging HTTP 403 replies
 * separately from other failures. The base error handler always runs first, and nothing further
 * happens when the listener is null.
 */
package unnamed;

import com.android.volley.VolleyError;

import android.content.Context;

public final class ScheduleErrorCallback extends ExtensionRequest.ErrorResponseListener {
    final ScheduleTimeline.ScheduleListener listener;

    final Context context;

    final SessionManager requestQueue;

    final ExtensionRequest.ApiEndpoint endpoint;

    ScheduleErrorCallback(ScheduleTimeline.ScheduleListener listener, Context context, SessionManager frsipRequestQueue, ExtensionRequest.ApiEndpoint apiEndpoint, Context context1, SessionManager frsipRequestQueue1, ExtensionRequest.ApiEndpoint endpoint1) {
        super(context1, frsipRequestQueue1, endpoint1);
        this.listener = listener;
        this.context = context;
        this.requestQueue = frsipRequestQueue;
        this.endpoint = apiEndpoint;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        boolean isDeviceNotActiveError = false;

        // Only an error carrying a network response with status 403 sets the flag; errors with no
        // response at all, or with any other status, are reported with false.
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) {
            isDeviceNotActiveError = true;
        }

        String errorMessage;

        ScheduleTimeline.ScheduleListener listener = this.listener;
        if (listener != null) {
            // Falls back to String.valueOf so the message is never null; a null error gives
            // "null".
            if (error == null || (errorMessage = error.getMessage()) == null) {
                errorMessage = String.valueOf(error);
            }
            listener.onError(isDeviceNotActiveError, errorMessage);
        }
    }
}
