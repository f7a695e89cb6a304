/*
 * Reports a failed room lookup to RoomCallback.onFailure after the base handler's onErrorResponse
 * has run. The callback gets no error details.
 */
package unnamed;

import android.content.Context;
import com.android.volley.VolleyError;

public final class RoomError extends ImApiRequest.ImApiRequestErrorHandler {

    private final RoomLookup.RoomCallback callback;

    private final Context context;

    private final SessionManager queue;

    private final ImApiRequest.ImApiRequestType requestType;

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // With a null callback the failure is handled only by the base class.
        if (callback != null) {
            callback.onFailure();
        }

    }

    RoomError(final RoomLookup.RoomCallback callback, final Context context, SessionManager queue,
              ImApiRequest.ImApiRequestType requestType, Context context3, SessionManager queue3,
              ImApiRequest.ImApiRequestType imApiRequestType) {
        // As in ContactLookupError, the last three arguments go to the superclass and the first
        // four go to fields.
        super(context3, queue3, imApiRequestType);
        this.callback = callback;
        this.context = context;
        this.queue = queue;
        this.requestType = requestType;
    }
}
