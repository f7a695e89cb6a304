package unnamed;

import android.content.Context;

/**
 * Reports a failed request to the callback after the superclass has handled the error.
 */
public final class DeleteTimeSlotErrorHandler extends ExtensionRequest.ErrorResponseListener {

    final TimeSlotDeleter.DeleteTimeSlotCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;
    final Context context;
    final SessionManager sessionManager;

    DeleteTimeSlotErrorHandler(TimeSlotDeleter.DeleteTimeSlotCallback callback, Context context, SessionManager sessionManager, ExtensionRequest.ApiEndpoint deleteTimeSlot, Context context2, SessionManager sessionManager2, ExtensionRequest.ApiEndpoint deleteTimeSlot2) {
        super(context2, sessionManager2, deleteTimeSlot2);
        this.callback = callback;
        this.context = context;
        this.sessionManager = sessionManager;
        this.endpoint = deleteTimeSlot;
    }

    @Override
    public void onError(qq error) {
        qg it;
        super.onError(error);
        // True only for 403. A null error or null error.a counts as 0, so it gives false.
        boolean isNotFound = (error == null || (it = error.a) == null ? 0 : it.a) == 403;
        TimeSlotDeleter.DeleteTimeSlotCallback listener = callback;
        if (listener != null) {
            // Uses String.valueOf(error) when there is no message, so a null error yields "null".
            String message = error == null || (message = error.getMessage()) == null ? String.valueOf(error) : message;
            listener.onFailure(isNotFound, message);
        }
    }
}
