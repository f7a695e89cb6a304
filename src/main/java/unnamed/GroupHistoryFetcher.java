/*
 * Requests one page of a group conversation's history and reports it through HistoryCallback.
 * fetch puts the conversation id into the URL path and may add a "before" query parameter. It asks
 * ImApiRequest for the method and URL of GroupHistoryGet and queues an ApiRequest on the
 * SessionManager. The reply is passed to onSuccess or onError, and a transport error reaches
 * onError only after ApiRequest.ErrorListener has handled it.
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
 * Loads the messages of a group conversation older than a given message
 * (get/&lt;im&gt;/group/&lt;id&gt;/history).
 */
public final class GroupHistoryFetcher {

    public interface HistoryCallback {
        void onSuccess(JSONArray messages);

        void onError(String message);
    }

    private GroupHistoryFetcher() {
    }

    public static void fetch(Context context, String conversationId, String lastMessageId, final HistoryCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // A null or empty lastMessageId adds no "before" parameter, so the query carries no
        // message bound.
        if (lastMessageId != null && !lastMessageId.isEmpty()) {
            params.put("before", lastMessageId);
        }
        Map<String, String> path = new HashMap<String, String>();
        path.put("unique_id", conversationId);
        final ImApiRequest.ImApiRequestType type = ImApiRequest.ImApiRequestType.GroupHistoryGet;
        SessionManager session = SessionManager.getInstance(context);
        session.addRequest(new ApiRequest(session, ImApiRequest.getMethod(type, true),
                ImApiRequest.getUrl(context, type, params, path), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply whose "success" field is missing or false counts as a failure,
                        // even if it holds a list.
                        if (!response.optBoolean("success", false)) {
                            callback.onError(ImApiRequest.getTypeName(type) + " not successful");
                            return;
                        }
                        // optJSONArray gives null when "list" is absent or not an array, so
                        // onSuccess can receive null.
                        callback.onSuccess(response.optJSONArray("list"));
                    }
                },
                new ApiRequest.ErrorListener(session, ImApiRequest.getTypeName(type), null) {
                    @Override
                    public void onError(VolleyError error) {
                        // The shared session error handling runs first. getMessage() may be null.
                        super.onError(error);
                        callback.onError(error.getMessage());
                    }
                }));
    }
}
