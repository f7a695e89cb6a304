/*
 * Reads the JSON reply to a lock or unlock request and tells the LockCallback whether it
 * succeeded. The ConferenceResponseListener base class handles the response first; this class then
 * looks only at the boolean success field.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.ConferenceRequest.ConferenceAction;
import unnamed.ConferenceRequest.ConferenceResponseListener;

public final class LockResponseListener extends ConferenceResponseListener {
    final ConferenceLocker.LockCallback callback;
    final ConferenceAction action;

    @Override
    public void onResponse(JSONObject response) {
        Intrinsics.checkNotNullParameter(response, "response");
        super.onResponse(response);

        try {
            // getBoolean throws JSONException when success is missing or not a boolean, which
            // lands in the catch block; a false flag gives onError with an empty message.
            if (response.getBoolean("success")) {
                ConferenceLocker.LockCallback callback = this.callback;
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                ConferenceLocker.LockCallback callback = this.callback;
                if (callback != null) {
                    callback.onError("");
                }
            }
        } catch (JSONException e) {
            // Parse failures are reported with the exception message, or an empty string when it
            // has none.
            e.printStackTrace();

            ConferenceLocker.LockCallback callback = this.callback;
            if (callback != null) {
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }

                callback.onError(message);
            }
        }
    }

    LockResponseListener(
            ConferenceLocker.LockCallback callback,
            ConferenceAction action,
            ConferenceAction tag
    ) {
        // tag goes to the superclass and action is kept here; ConferenceLocker passes
        // LockConference for both.
        super(tag);
        this.callback = callback;
        this.action = action;
    }
}
