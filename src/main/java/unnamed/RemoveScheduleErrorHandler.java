package unnamed;

import android.content.Context;

/**
 * Reports a failed schedule removal through onFailure. It flags forbidden only on 403.
 */
public final class RemoveScheduleErrorHandler extends ExtensionRequest.ExtensionSignOutRequest {
    final ExtensionRequest.Action action;
    final RemoveScheduleApi.RemoveScheduleCallback callback;
    final Context context;
    final SessionManager requestQueue;

    RemoveScheduleErrorHandler(RemoveScheduleApi.RemoveScheduleCallback callback, Context context, SessionManager requestQueue, ExtensionRequest.Action action, Context baseContext, SessionManager baseRequestQueue, ExtensionRequest.Action baseAction) {
        this.callback = callback;
        this.context = context;
        this.requestQueue = requestQueue;
        this.action = action;
        super(baseContext, baseRequestQueue, baseAction);
    }

    /**
     * The base handler is invoked first for every error, with or without a callback.
     */
    @Override
    public void a(qq error) {
        super.a(error);
        qg response;
        boolean forbidden = false;
        int statusCode;
        // With no error or no response attached, the status defaults to 0, so forbidden stays
        // false.
        if (error != null && (response = error.a) != null) {
            statusCode = response.a;
        } else {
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

            // Taken when error is null or has no message. The callback then gets "null" or the
            // error's toString.
            message = String.valueOf(error);
            currentCallback.onFailure(forbidden, message);
        }

    }
}
