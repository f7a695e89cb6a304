/*
 * Requests the newest page of a group conversation and reports the messages, plus whether more
 * remain, through GroupHistoryCallback. loadGroupHistory sends the limit as a query parameter and
 * puts the group's short id into the URL path. It builds the LoadMoreGroupMessages request from
 * ImApiRequest and queues it on the SessionManager. The JSON reply or a transport error is mapped
 * to onHistory or onFailure.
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
 * Loads the latest page of a group conversation (get/&lt;im&gt;/group/&lt;id&gt;/history): at most limit
 * messages, and whether older ones remain to be fetched.
 */
public final class GroupHistoryLoader {

    public interface GroupHistoryCallback {
        void onHistory(JSONArray messages, boolean isFetchable);

        void onFailure(String message);
    }

    private GroupHistoryLoader() {
    }

    public static void loadGroupHistory(Context context, String groupJid, String userJid, int limit,
                                        final GroupHistoryCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The limit is sent as text without any check, so zero or negative values go to the server
        // unchanged.
        params.put("limit", String.valueOf(limit));
        Map<String, String> path = new HashMap<String, String>();
        // Only the part before '@' names the group: "abc@x" becomes "abc". A jid without '@' is
        // used whole.
        int at = groupJid.indexOf('@');
        path.put("group_id", at >= 0 ? groupJid.substring(0, at) : groupJid);
        final ImApiRequest.ImApiRequestType type = ImApiRequest.ImApiRequestType.LoadMoreGroupMessages;
        SessionManager session = SessionManager.getInstance(context);
        session.addRequest(new ApiRequest(session, ImApiRequest.getMethod(type, true),
                ImApiRequest.getUrl(context, type, params, path), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing or false "success" field means failure, even if a list is
                        // present.
                        if (!response.optBoolean("success", false)) {
                            callback.onFailure(ImApiRequest.getTypeName(type) + " not successful");
                            return;
                        }
                        // A missing "hasMore" reads as false, so the caller sees nothing more to
                        // fetch. The list may be null.
                        callback.onHistory(response.optJSONArray("list"), response.optBoolean("hasMore", false));
                    }
                },
                new ApiRequest.ErrorListener(session, ImApiRequest.getTypeName(type), null) {
                    @Override
                    public void onError(VolleyError error) {
                        // The session's shared error handling runs before the caller's onFailure.
                        // The message may be null.
                        super.onError(error);
                        callback.onFailure(error.getMessage());
                    }
                }));
    }
}
