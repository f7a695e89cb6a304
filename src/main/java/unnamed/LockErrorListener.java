/*
 * Forwards a failed lock request to the caller's LockCallback, after the ConferenceErrorListener
 * base class has handled the VolleyError. ConferenceLocker creates one for each request it sends.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;

import kotlin.jvm.internal.Intrinsics;
import unnamed.ConferenceRequest.ConferenceAction;
import unnamed.ConferenceRequest.ConferenceErrorListener;

public final class LockErrorListener extends ConferenceErrorListener {
    final ConferenceLocker.LockCallback callback;
    final Context context;
    final SessionManager requestQueue;
    final ConferenceAction action;

    @Override
    public void onErrorResponse(VolleyError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // The base handler runs first, so its handling happens even when no callback was supplied.
        super.onErrorResponse(error);

        ConferenceLocker.LockCallback callback = this.callback;
        if (callback != null) {
            String message = error.getMessage();
            // A Volley error may carry no message; the callback then gets an empty string instead
            // of null.
            if (message == null) {
                message = "";
            }

            callback.onError(message);
        }
    }

    LockErrorListener(
            ConferenceLocker.LockCallback callback,
            Context context,
            SessionManager requestQueue,
            ConferenceAction action,
            Context tagContext,
            SessionManager tagRequestQueue,
            ConferenceAction tagTag
    ) {
        // The last three constructor arguments go to the superclass; ConferenceLocker passes the
        // same context, queue and action in both positions.
        super(tagContext, tagRequestQueue, tagTag);
        this.callback = callback;
        this.context = context;
        this.requestQueue = requestQueue;
        this.action = action;
    }
}
