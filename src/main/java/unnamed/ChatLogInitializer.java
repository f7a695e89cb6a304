/*
 * Asks the IM server for the signed-in user's most recent chat log and passes the result to a
 * callback. initChatLog puts the limit in the query parameters and the stored username in the
 * path, then queues an ApiRequest through the shared SessionManager. On a reply it calls either
 * onSuccess with the chat and groupchat arrays or onError. A reply without success set to true is
 * reported as an error, and a network error goes through the session's ErrorListener before the
 * callback sees it.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the latest chat log of the user (get/&lt;im&gt;/user/&lt;user&gt;/messages): the one-to-one
 * messages ("chat") and the group messages ("groupchat"), at most limit of them.
 */
public final class ChatLogInitializer {

    public interface ChatLogCallback {
        void onSuccess(JSONArray chat, JSONArray groupChat);

        void onError(String message);
    }

    /**
     * Only static use; no instance is ever made.
     */
    private ChatLogInitializer() {
    }

    public static void initChatLog(Context context, int limit, final ChatLogCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("limit", String.valueOf(limit));
        Map<String, String> path = new HashMap<String, String>();
        path.put("username", ProfileStore.getUsername(context));
        // The one request type picks the HTTP method, the URL and the name given to the error
        // listener.
        final ImApiRequest.ImApiRequestType type = ImApiRequest.ImApiRequestType.InitChatLog;
        SessionManager session = SessionManager.getInstance(context);
        session.addRequest(new ApiRequest(session, ImApiRequest.getMethod(type, true),
                ImApiRequest.getUrl(context, type, params, path), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.optBoolean("success", false)) {
                            callback.onError("InitChatLog not successful");
                            return;
                        }
                        // optJSONArray gives null for a missing or non-array field, so either
                        // argument may be null.
                        callback.onSuccess(response.optJSONArray("chat"), response.optJSONArray("groupchat"));
                    }
                },
                new ApiRequest.ErrorListener(session, ImApiRequest.getTypeName(type), null) {
                    @Override
                    public void onError(VolleyError error) {
                        // The base listener runs first; the callback then gets the Volley error's
                        // message, which may be null.
                        super.onError(error);
                        callback.onError(error.getMessage());
                    }
                }));
    }
}
