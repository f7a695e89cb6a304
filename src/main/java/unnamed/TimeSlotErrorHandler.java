package unnamed;

import android.content.Context;

/**
 * Reports a failed request to the callback after the superclass has handled the error.
 */
public final class TimeSlotErrorHandler extends ExtensionRequest.ErrorResponseListener {

    final TimeSlotUpdater.TimeSlotCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;
    final Context context;
    final SessionManager sessionManager;

    TimeSlotErrorHandler(TimeSlotUpdater.TimeSlotCallback callback, Context context, SessionManager sessionManager, ExtensionRequest.ApiEndpoint createTimeSlot, Context context2, SessionManager sessionManager2, ExtensionRequest.ApiEndpoint createTimeSlot2) {
        super(context2, sessionManager2, createTimeSlot2);
        this.callback = callback;
        this.context = context;
        this.sessionManager = sessionManager;
        this.endpoint = createTimeSlot;
    }

    @Override
    public void onError(qq error) {
        qg it;
        super.onError(error);
        // True only for 403. A null error or null error.a counts as 0, so it gives false.
        boolean isNotFound = (error == null || (it = error.a) == null ? 0 : it.a) == 403;
        TimeSlotUpdater.TimeSlotCallback listener = callback;
        if (listener != null) {
            // Uses String.valueOf(error) when there is no message, so a null error yields "null".
            String message = error == null || (message = error.getMessage()) == null ? String.valueOf(error) : message;
            listener.onFailure(isNotFound, message);
        }
    }
}
