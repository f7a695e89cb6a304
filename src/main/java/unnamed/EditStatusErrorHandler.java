/*
 * Turns a failed EditStatus request into onFailure on the caller's callback, once the base
 * listener has handled the error. The callback's isForbidden flag is set only when the reply
 * status is 403.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

public final class EditStatusErrorHandler extends ExtensionRequest.ErrorResponseListener {

    final StatusEditor.EditStatusCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;
    final Context context;
    final SessionManager sessionManager;

    /**
     * StatusEditor passes the same context, session manager and endpoint for both sets, so the
     * fields equal what the base class holds.
     */
    EditStatusErrorHandler(StatusEditor.EditStatusCallback callback, Context context, SessionManager sessionManager, ExtensionRequest.ApiEndpoint editStatus, Context context2, SessionManager sessionManager2, ExtensionRequest.ApiEndpoint editStatus2) {
        super(context2, sessionManager2, editStatus2);
        this.callback = callback;
        this.context = context;
        this.sessionManager = sessionManager;
        this.endpoint = editStatus;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse errorDetail;
        super.onErrorResponse(error);
        // Comes out as 0 when error or error.a is null, so isForbidden is then false.
        int errorCode = (error == null || (errorDetail = error.networkResponse) == null ? 0 : errorDetail.statusCode);
        // Example: status 403 gives true; 401, 404 or the 0 from a missing reply all give false.
        boolean isForbidden = errorCode == 403;
        StatusEditor.EditStatusCallback listener = callback;
        if (listener != null) {
            // A null error or an error with no message falls through to String.valueOf(error), so
            // a null error is reported as "null".
            String message = error != null ? error.getMessage() : null;
            if (message == null) {
                message = String.valueOf(error);
            }
            listener.onFailure(isForbidden, message);
        }
    }
}
