package unnamed;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the group messages that arrived while the app was away (the unread call of the IM API),
 * with the read receipts of the user's own messages.
 */
public final class UnreadGroupFetcher {

    public interface UnreadGroupCallback {
        void onSuccess(JSONArray messages, JSONArray readStatus);

        void onError(String message);
    }

    private UnreadGroupFetcher() {
    }

    /** runningTime: as UnreadChatFetcher's; the same call brings the group messages. */
    public static void fetch(Context context, String runningTime, Map<String, Object> params, final UnreadGroupCallback callback) {
        SessionManager session = SessionManager.getInstance(context);
        session.addRequest(new ApiRequest(session, 0, UnreadChatFetcher.unreadUrl(context, runningTime, params), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.optBoolean("success", false)) {
                            callback.onError("GetUnreadGroupMessages not successful");
                            return;
                        }
                        callback.onSuccess(response.optJSONArray("groupchat"), response.optJSONArray("readStatus"));
                    }
                },
                new ApiRequest.ErrorListener(session, "GetUnreadGroupMessages", null) {
                    @Override
                    public void onError(VolleyError error) {
                        super.onError(error);
                        callback.onError(error.getMessage());
                    }
                }));
    }
}
