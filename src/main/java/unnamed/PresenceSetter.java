/*
 * Sends a SetPresence request for the user stored in ProfileStore and reports success or an error
 * message to a SetPresenceCallback. setPresence supplies an empty message and defers to
 * setPresenceWithMessage. That method maps the numeric state to a presence word, queues the
 * ApiRequest on SessionManager and logs each raw response.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PresenceSetter extends BaseApi {
    private static final String TAG = "cki";

    public interface SetPresenceCallback extends BaseApi.BaseListener {
        void onSuccess();
    }

    public static void setPresence(final Context context, int state, final SetPresenceCallback callback) {
        setPresenceWithMessage(context, state, "", callback);
    }

    public static void setPresenceWithMessage(final Context context, int state, String message, final SetPresenceCallback callback) {
        SessionManager queue = SessionManager.getInstance(context);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", ProfileStore.getUsername(context));
        // Only state 0 becomes "Available"; every other value, including 2 for offline in
        // PresenceRequester's numbering, is sent as "Unavailable".
        params.put("presence", state == 0 ? "Available" : "Unavailable");
        params.put("message", message);

        ApiRequest request = new ApiRequest(queue, ApiRequest.RequestType.SetPresence, params, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.debug("success = " + response.toString());
                try {
                    // When success is false, or the field is absent, onError is called.
                    if (response.getBoolean("success")) {
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    } else if (null != callback) {
                        callback.onError("Set presence failed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (null != callback) {
                        callback.onError(e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != callback) {
                    // Here the error path uses a plain Response.ErrorListener and getMessage, so
                    // no superclass error handling or sign-out callback runs, unlike
                    // PresenceRequester.
                    callback.onError(error.getMessage());
                }
            }
        });
        queue.addRequest(request);
    }
}
