/*
 * Builds query parameters (with, limit, and before only when syncId is set) and a username path
 * parameter. It then queues one ApiRequest on the session, with method and URL taken from
 * ImApiRequest for the LoadMoreMessages type. A response whose success flag is false becomes
 * onFailure; otherwise the "list" array and the "hasMore" flag go to onHistory. A transport error
 * first passes through the base error listener and then reaches onFailure.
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
 * Loads a page of a one-to-one conversation (get/&lt;im&gt;/user/&lt;user&gt;/history): at most limit
 * messages exchanged with remoteJid before the message syncId (the latest when empty), and
 * whether older ones remain to be fetched.
 */
public final class ChatHistoryLoader {

    /**
     * A request ends in onHistory or in onFailure, from either its response or its error.
     */
    public interface ChatHistoryCallback {
        void onHistory(JSONArray messages, boolean isFetchable);

        void onFailure(String message);
    }

    private ChatHistoryLoader() {
    }

    public static void loadChatHistory(Context context, String remoteJid, String userJid, int limit, String syncId,
                                       final ChatHistoryCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("with", remoteJid);
        params.put("limit", String.valueOf(limit));
        // A null or empty syncId leaves out "before" and so asks for the newest page; for example
        // syncId "" with limit 20 sends only with and limit=20.
        if (syncId != null && !syncId.isEmpty()) {
            params.put("before", syncId);
        }
        Map<String, String> path = new HashMap<String, String>();
        // The path's username is the one stored in the profile.
        path.put("username", ProfileStore.getUsername(context));
        final ImApiRequest.ImApiRequestType type = ImApiRequest.ImApiRequestType.LoadMoreMessages;
        SessionManager session = SessionManager.getInstance(context);
        session.addRequest(new ApiRequest(session, ImApiRequest.getMethod(type, true),
                ImApiRequest.getUrl(context, type, params, path), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response that lacks "success" counts as a failure.
                        if (!response.optBoolean("success", false)) {
                            callback.onFailure(ImApiRequest.getTypeName(type) + " not successful");
                            return;
                        }
                        // optJSONArray gives null when "list" is missing or is not an array, so
                        // onHistory may receive null; a missing "hasMore" is taken to mean no
                        // older messages remain.
                        callback.onHistory(response.optJSONArray("list"), response.optBoolean("hasMore", false));
                    }
                },
                new ApiRequest.ErrorListener(session, ImApiRequest.getTypeName(type), null) {
                    @Override
                    public void onError(VolleyError error) {
                        // The base listener handles the error with the session first; the message
                        // passed on may be null.
                        super.onError(error);
                        callback.onFailure(error.getMessage());
                    }
                }));
    }
}
