/*
 * Turns a failed contact lookup into LookupCallback.onLookupError, passing the error's localized
 * message after the base error handler has run.
 */
package unnamed;

import android.content.Context;
import kotlin.jvm.internal.Intrinsics;
import com.android.volley.VolleyError;

public final class ContactLookupError extends ImApiRequest.ImApiRequestErrorHandler {

    @Override
    public void onError(VolleyError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        super.onError(error);
        if (callback != null) {
            // Appending "" makes a null message arrive as the string "null" rather than as null.
            callback.onLookupError(error.getLocalizedMessage() + "");
        }

    }

    ContactLookupError(final ContactLookup.LookupCallback callback, final Context context, SessionManager queue,
                       ImApiRequest.ImApiRequestType requestType, Context context2, SessionManager queue2,
                       ImApiRequest.ImApiRequestType imApiRequestType) {
        // Only the last three arguments reach the superclass; the first four are kept in fields.
        super(context2, queue2, imApiRequestType);
        this.callback = callback;
        this.context = context;
        this.queue = queue;
        this.requestType = requestType;
    }

    private final ContactLookup.LookupCallback callback;
    private final Context context;
    private final SessionManager queue;
    private final ImApiRequest.ImApiRequestType requestType;
}
