/*
 * Turns a failed DeleteStatus request into onFailure on the caller's callback, after the base
 * listener has handled the error first. The callback's isForbidden flag is true only for an HTTP
 * 403 reply.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

public final class DeleteStatusErrorHandler extends ExtensionRequest.ErrorResponseListener {

    final StatusDeleter.DeleteStatusCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;
    final Context context;
    final SessionManager sessionManager;

    /**
     * StatusDeleter passes the same values twice, so the fields hold what the base class received.
     */
    DeleteStatusErrorHandler(StatusDeleter.DeleteStatusCallback callback, Context context, SessionManager sessionManager, ExtensionRequest.ApiEndpoint deleteStatus, Context context2, SessionManager sessionManager2, ExtensionRequest.ApiEndpoint deleteStatus2) {
        super(context2, sessionManager2, deleteStatus2);
        this.callback = callback;
        this.context = context;
        this.sessionManager = sessionManager;
        this.endpoint = deleteStatus;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse it;
        super.onErrorResponse(error);
        // A null error, or an error without a networkResponse, counts as status 0, so isForbidden
        // is false; a 403 reply gives true.
        boolean isForbidden = (error == null || (it = error.networkResponse) == null ? 0 : it.statusCode) == 403;
        StatusDeleter.DeleteStatusCallback listener = callback;
        if (listener != null) {
            // Uses the error's own message, else String.valueOf(error), which yields "null" for a
            // null error.
            String message = error == null || (message = error.getMessage()) == null ? String.valueOf(error) : message;
            listener.onFailure(isForbidden, message);
        }
    }
}
