/*
 * Asks the server for a user's presence and turns the reply into a numeric state plus a message
 * for a PresenceStatusCallback. getPresence takes the username from ProfileStore and delegates to
 * getPresenceForUser. That method queues a GetPresence ApiRequest carrying the username on
 * SessionManager. Both listeners call their superclass first, and the error listener is given a
 * TokenExpiredCallback whose onSignOut sends a sign-out broadcast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.VolleyError;
import android.support.v4.content.LocalBroadcastManager;

public class PresenceRequester extends BaseApi {
    private static final String TAG = "ckg";

    public interface PresenceStatusCallback extends BaseApi.BaseListener {
        void onPresence(int state, String message);
    }

    public static void getPresence(final Context context, PresenceStatusCallback callback) {
        getPresenceForUser(context, ProfileStore.getUsername(context), callback);
    }

    public static void getPresenceForUser(final Context context, String username, final PresenceStatusCallback callback) {
        SessionManager queue = SessionManager.getInstance(context);

        ApiRequest.RequestType requestType = ApiRequest.RequestType.GetPresence;

        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);

        ApiRequest.ErrorListener.TokenExpiredCallback signOutListener = new ApiRequest.ErrorListener.TokenExpiredCallback() {
            @Override
            public void onSignOut() {
                // LocalBroadcastManager delivers this intent only to receivers registered in the
                // same process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        };
        ApiRequest request = new ApiRequest(queue, requestType, null, params, new ApiRequest.ResponseListener(requestType) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                try {
                    // Success true without a data key calls onError(""), the same as success
                    // false. A missing success key throws JSONException, which reaches onError
                    // with the exception's message.
                    if (response.getBoolean("success") && response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        // 0 = available, 1 = unavailable, 2 = offline, 3 = any other presence
                        int state;

                        // Matching ignores case and also accepts the spelling avaliable; for
                        // example "Available" gives 0, "OFFLINE" gives 2 and "busy" gives 3.
                        if (data.getString("presence").equalsIgnoreCase("available") || data.getString("presence").equalsIgnoreCase("avaliable"))
                            state = 0;
                        else if (data.getString("presence").equalsIgnoreCase("unavailable"))
                            state = 1;
                        else if (data.getString("presence").equalsIgnoreCase("offline"))
                            state = 2;
                        else
                            state = 3;
                        // A data object without message throws here after the state is computed,
                        // so onError fires instead of onPresence.
                        String message = data.getString("message");
                        if (null != callback) {
                            callback.onPresence(state, message);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError("");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (null != callback) {
                        callback.onError(e.getMessage());
                    }
                }
            }
        }, new ApiRequest.ErrorListener(queue, requestType, signOutListener) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After the superclass handles the error, the callback gets the VolleyError's
                // localized message, which can be null.
                super.onErrorResponse(error);
                if (null != callback) {
                    callback.onError(error.getLocalizedMessage());
                }
            }
        });
        queue.addRequest(request);
    }
}
