/*
 * Reports a failed RemoveCallForward request to RemoveOverrideCallback.onFailure after the base
 * ErrorResponseListener has handled it. The flag marks an HTTP 403, and the message is the error's
 * own text when present, or else its string form.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

public final class RemoveOverrideErrorHandler extends ExtensionRequest.ErrorResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final RemoveOverrideApi.RemoveOverrideCallback callback;
    final Context context;
    final SessionManager requestQueue;

    /**
     * RemoveOverrideApi passes the same context, SessionManager and endpoint both to the base
     * listener and into these fields.
     */
    RemoveOverrideErrorHandler(RemoveOverrideApi.RemoveOverrideCallback callback, Context context, SessionManager requestQueue, ExtensionRequest.ApiEndpoint action, Context baseContext, SessionManager baseRequestQueue, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseContext, baseRequestQueue, baseAction);
        this.callback = callback;
        this.context = context;
        this.requestQueue = requestQueue;
        this.action = action;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handling comes first and runs even when there is no callback to notify.
        super.onErrorResponse(error);
        NetworkResponse response;
        boolean forbidden = false;
        int statusCode;
        if (error != null && (response = error.networkResponse) != null) {
            statusCode = response.statusCode;
        } else {
            // A null error, or one without an HTTP reply, leaves the status at 0 and forbidden at
            // false.
            statusCode = 0;
        }

        // HTTP 403 is reported to the callback as forbidden
        if (statusCode == 403) {
            forbidden = true;
        }

        RemoveOverrideApi.RemoveOverrideCallback currentCallback = this.callback;
        if (currentCallback != null) {
            String message;
            if (error != null) {
                message = error.getMessage();
                if (message != null) {
                    currentCallback.onFailure(forbidden, message);
                    return;
                }
            }

            // Used when the error or its message is null: the result is "null" for a null error,
            // or the error's toString.
            message = String.valueOf(error);
            currentCallback.onFailure(forbidden, message);
        }

    }
}
