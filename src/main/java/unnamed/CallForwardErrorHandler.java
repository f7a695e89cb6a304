/*
 * Reports a failed call-forward request to the caller's callback as onFailure(isForbidden,
 * message), but only after the error has first been passed to the base listener. The base class
 * receives the second context, session manager and endpoint arguments, and the first set is kept
 * in this class's fields.
 */
package unnamed;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public final class CallForwardErrorHandler extends ExtensionRequest.ErrorResponseListener {

    final CallForwardUpdater.CallForwardCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;
    final Context context;
    final SessionManager sessionManager;

    /**
     * CallForwardUpdater passes the same context, session manager and endpoint twice, so the
     * fields match what the base class was given.
     */
    CallForwardErrorHandler(CallForwardUpdater.CallForwardCallback callback, Context context, SessionManager sessionManager, ExtensionRequest.ApiEndpoint callForwardUpdate, Context context2, SessionManager sessionManager2, ExtensionRequest.ApiEndpoint callForwardUpdate2) {
        super(context2, sessionManager2, callForwardUpdate2);
        this.callback = callback;
        this.context = context;
        this.sessionManager = sessionManager;
        this.endpoint = callForwardUpdate;
    }

    @Override
    public void onError(VolleyError error) {
        NetworkResponse it;
        super.onError(error);
        // True only for 403. A null error or null error.networkResponse counts as 0, so it gives false.
        boolean isForbidden = (error == null || (it = error.networkResponse) == null ? 0 : it.statusCode) == 403;
        CallForwardUpdater.CallForwardCallback listener = callback;
        if (listener != null) {
            // Falls back to String.valueOf(error): "null" for a null error, or the error's
            // toString when it carries no message.
            String message = error == null || (message = error.getMessage()) == null ? String.valueOf(error) : message;
            listener.onFailure(isForbidden, message);
        }
    }
}
