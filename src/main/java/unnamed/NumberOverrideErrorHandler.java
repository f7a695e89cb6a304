/*
 * Turns a failed OverrideSchedule request into a call to NumberOverrideCallback.onFailure. The
 * base ErrorResponseListener handles the error first. The callback is then told whether the server
 * answered with HTTP 403 and is given the most specific message available.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

public final class NumberOverrideErrorHandler extends ExtensionRequest.ErrorResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final NumberOverrideApi.NumberOverrideCallback callback;
    final Context context;
    final SessionManager requestQueue;

    /**
     * NumberOverrideApi passes the same context, SessionManager and endpoint twice: once to the
     * base listener and once into these fields.
     */
    NumberOverrideErrorHandler(NumberOverrideApi.NumberOverrideCallback callback, Context context, SessionManager requestQueue, ExtensionRequest.ApiEndpoint action, Context baseContext, SessionManager baseRequestQueue, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseContext, baseRequestQueue, baseAction);
        this.callback = callback;
        this.context = context;
        this.requestQueue = requestQueue;
        this.action = action;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handling runs before the callback is checked, so it still happens when callback
        // is null.
        super.onErrorResponse(error);
        NetworkResponse response;
        boolean forbidden = false;
        int statusCode;
        if (error != null && (response = error.networkResponse) != null) {
            statusCode = response.statusCode;
        } else {
            // With no HTTP reply attached, or a null error, the status is 0, which never counts as
            // forbidden.
            statusCode = 0;
        }

        // HTTP 403 is reported to the callback as forbidden
        if (statusCode == 403) {
            forbidden = true;
        }

        NumberOverrideApi.NumberOverrideCallback currentCallback = this.callback;
        if (currentCallback != null) {
            String message;
            if (error != null) {
                message = error.getMessage();
                if (message != null) {
                    currentCallback.onFailure(forbidden, message);
                    return;
                }
            }

            // This point is reached when the error or its message is null. String.valueOf gives
            // "null" for a null error, and the error's toString otherwise.
            message = String.valueOf(error);
            currentCallback.onFailure(forbidden, message);
        }

    }
}
