/*
 * Turns a failed RemoveOverriddenSchedule request into RemoveScheduleCallback.onFailure after the
 * base ErrorResponseListener has had it. The flag marks an HTTP 403, and the message is the
 * error's text, or its string form when that text is missing.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

public final class RemoveScheduleErrorHandler extends ExtensionRequest.ErrorResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final RemoveScheduleApi.RemoveScheduleCallback callback;
    final Context context;
    final SessionManager requestQueue;

    /**
     * RemoveScheduleApi passes the same context, SessionManager and endpoint to both the base
     * listener and these fields.
     */
    RemoveScheduleErrorHandler(RemoveScheduleApi.RemoveScheduleCallback callback, Context context, SessionManager requestQueue, ExtensionRequest.ApiEndpoint action, Context baseContext, SessionManager baseRequestQueue, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseContext, baseRequestQueue, baseAction);
        this.callback = callback;
        this.context = context;
        this.requestQueue = requestQueue;
        this.action = action;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handling happens before, and independently of, whether a callback is set.
        super.onErrorResponse(error);
        NetworkResponse response;
        boolean forbidden = false;
        int statusCode;
        if (error != null && (response = error.networkResponse) != null) {
            statusCode = response.statusCode;
        } else {
            // With no HTTP reply, for example when error is null, the status is 0 and forbidden
            // stays false.
            statusCode = 0;
        }

        // HTTP 403 is reported to the callback as forbidden
        if (statusCode == 403) {
            forbidden = true;
        }

        RemoveScheduleApi.RemoveScheduleCallback currentCallback = this.callback;
        if (currentCallback != null) {
            String message;
            if (error != null) {
                message = error.getMessage();
                if (message != null) {
                    currentCallback.onFailure(forbidden, message);
                    return;
                }
            }

            // When error is null the message becomes the text "null"; otherwise it is the error's
            // toString.
            message = String.valueOf(error);
            currentCallback.onFailure(forbidden, message);
        }

    }
}
