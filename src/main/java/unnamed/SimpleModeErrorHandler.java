/*
 * Reports a failed SetSimpleMode request to SimpleModeCallback.onFailure once the base
 * ErrorResponseListener has handled it. The flag marks an HTTP 403, and the message is the error's
 * text, falling back to the error's string form.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

import android.content.Context;

public final class SimpleModeErrorHandler extends ExtensionRequest.ErrorResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final SimpleModeApi.SimpleModeCallback callback;
    final Context context;
    final SessionManager requestQueue;

    /**
     * SimpleModeApi passes the same context, SessionManager and endpoint to the base listener and
     * into these fields.
     */
    SimpleModeErrorHandler(SimpleModeApi.SimpleModeCallback callback, Context context, SessionManager requestQueue, ExtensionRequest.ApiEndpoint action, Context baseContext, SessionManager baseRequestQueue, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseContext, baseRequestQueue, baseAction);
        this.callback = callback;
        this.context = context;
        this.requestQueue = requestQueue;
        this.action = action;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handling runs first and does not depend on a callback being present.
        super.onErrorResponse(error);
        NetworkResponse response;
        boolean forbidden = false;
        int statusCode;
        if (error != null && (response = error.networkResponse) != null) {
            statusCode = response.statusCode;
        } else {
            // A null error, or one without an HTTP reply, gives status 0, and forbidden stays
            // false.
            statusCode = 0;
        }

        // HTTP 403 is reported to the callback as forbidden
        if (statusCode == 403) {
            forbidden = true;
        }

        SimpleModeApi.SimpleModeCallback currentCallback = this.callback;
        if (currentCallback != null) {
            String message;
            if (error != null) {
                message = error.getMessage();
                if (message != null) {
                    currentCallback.onFailure(forbidden, message);
                    return;
                }
            }

            // Reached when error or its message is null; the result is "null" for a null error,
            // otherwise its toString.
            message = String.valueOf(error);
            currentCallback.onFailure(forbidden, message);
        }

    }
}
