package unnamed;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the one-to-one messages that arrived while the app was away (the unread call of the IM
 * API), with the read receipts of the user's own messages.
 */
public final class UnreadChatFetcher {

    public interface UnreadCallback {
        void onSuccess(JSONArray messages, JSONArray readStatus);

        void onError(String message);
    }

    private UnreadChatFetcher() {
    }

    /**
     * @param runningTime the last second (epoch seconds) the IM connection was up, as the
     *                    messaging start passes it: the messages after it are fetched
     */
    public static void fetch(Context context, String runningTime, Map<String, Object> params, final UnreadCallback callback) {
        SessionManager session = SessionManager.getInstance(context);
        session.addRequest(new ApiRequest(session, 0, unreadUrl(context, runningTime, params), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.optBoolean("success", false)) {
                            callback.onError("GetUnreadMessages not successful");
                            return;
                        }
                        callback.onSuccess(response.optJSONArray("chat"), response.optJSONArray("readStatus"));
                    }
                },
                new ApiRequest.ErrorListener(session, "GetUnreadMessages", null) {
                    @Override
                    public void onError(VolleyError error) {
                        super.onError(error);
                        callback.onError(error.getMessage());
                    }
                }));
    }

    /** get/<im>/user/<u>/unread, since the running time, with the caller's parameters. */
    static String unreadUrl(Context context, String runningTime, Map<String, Object> params) {
        Map<String, String> path = new HashMap<String, String>();
        path.put("username", ProfileStore.getUsername(context));
        Map<String, Object> query = new LinkedHashMap<String, Object>();
        query.put("since", runningTime);
        if (params != null) {
            query.putAll(params);
        }
        return withQuery(ImApiRequest.getUrl(context, ImApiRequest.ImApiRequestType.GetUnreadMessages, null, path), query);
    }

    /** The URL with the parameters appended as its query. */
    static String withQuery(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder result = new StringBuilder(url);
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, Object> param : params.entrySet()) {
            result.append(separator).append(param.getKey()).append('=').append(param.getValue());
            separator = '&';
        }
        return result.toString();
    }
}
