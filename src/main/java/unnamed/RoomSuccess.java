/*
 * Passes every room-lookup reply to RoomCallback.onSuccess after the base logger has seen it.
 * Unlike AccountInitializer's Initialize handler, it checks no success flag.
 */
package unnamed;

import org.json.JSONObject;

public final class RoomSuccess extends ImApiRequest.ImApiResponseLogger {

    private final RoomLookup.RoomCallback callback;

    private final ImApiRequest.ImApiRequestType requestType;

    @Override
    public void onResponse(JSONObject response) {
        super.onResponse(response);
        // With a null callback the reply is dropped.
        if (callback != null) {
            callback.onSuccess(response);
        }

    }

    RoomSuccess(final RoomLookup.RoomCallback callback, ImApiRequest.ImApiRequestType requestType, ImApiRequest.ImApiRequestType superRequestType) {
        super(superRequestType);
        this.callback = callback;
        this.requestType = requestType;
    }
}
