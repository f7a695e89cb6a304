/*
 * Turns a failed EditTimeSlot request into onFailure on the caller's callback, after giving the
 * error to the base listener first. The callback's isForbidden flag is set only when the server
 * replied with status 403.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

public final class EditTimeSlotErrorHandler extends ExtensionRequest.ErrorResponseListener {

    final TimeSlotEditor.EditTimeSlotCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;
    final Context context;
    final SessionManager sessionManager;

    /**
     * TimeSlotEditor passes identical values for both sets, so the fields equal the base class's
     * arguments.
     */
    EditTimeSlotErrorHandler(TimeSlotEditor.EditTimeSlotCallback callback, Context context, SessionManager sessionManager, ExtensionRequest.ApiEndpoint editTimeSlot, Context context2, SessionManager sessionManager2, ExtensionRequest.ApiEndpoint editTimeSlot2) {
        super(context2, sessionManager2, editTimeSlot2);
        this.callback = callback;
        this.context = context;
        this.sessionManager = sessionManager;
        this.endpoint = editTimeSlot;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse errorDetail;
        super.onErrorResponse(error);
        // Comes out as 0 when error or error.a is null, so isForbidden is then false.
        int errorCode = (error == null || (errorDetail = error.networkResponse) == null ? 0 : errorDetail.statusCode);
        // Example: a 403 reply makes isForbidden true; any other code, including the 0 used when
        // there is no reply, makes it false.
        boolean isForbidden = errorCode == 403;
        TimeSlotEditor.EditTimeSlotCallback listener = callback;
        if (listener != null) {
            // A message-less or null error is described by String.valueOf(error) instead, which
            // yields "null" when error is null.
            String message = error != null ? error.getMessage() : null;
            if (message == null) {
                message = String.valueOf(error);
            }
            listener.onFailure(isForbidden, message);
        }
    }
}
