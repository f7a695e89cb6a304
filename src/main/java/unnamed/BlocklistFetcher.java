package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the user's block list from the server (GET blocklist/view/list, all entries in one
 * page) and replaces the stored list (MessageInfoStore) with it. Runs when the server's command
 * channel sends "updateBlocklist". Each entry of the reply's "list" is read as BlockRule.fromJson
 * reads it.
 */
public final class BlocklistFetcher {

    /** Exactly one of these runs when the request ends; the callback may be null. */
    public interface FetchCallback {
        void onSuccess(ArrayList<BlockRule> rules);

        void onFailure();
    }

    public static final Launcher launcher = new Launcher();

    public static final class Launcher {
        private Launcher() {
        }

        public final void launch(final Context context, final FetchCallback callback) {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ApiRequest.RequestType requestType = ApiRequest.RequestType.GetBlockList;
            Map<String, String> params = new HashMap<>();
            params.put("page", "1");
            params.put("start", "0");
            params.put("limit", "9999999");

            sessionManager.addRequest(new ApiRequest(sessionManager, requestType, params, null,
                    new ApiRequest.ResponseListener(requestType) {
                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            ArrayList<BlockRule> rules = parse(response);
                            if (rules == null) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                return;
                            }
                            MessageInfoStore.saveBlockList(context, rules);
                            if (callback != null) {
                                callback.onSuccess(rules);
                            }
                        }
                    },
                    new ApiRequest.ErrorListener(sessionManager, requestType, null) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }));
        }
    }

    /**
     * The rules of a reply {success: true, list: [...]}, or null when the reply is not a success
     * or an entry cannot be read.
     */
    static ArrayList<BlockRule> parse(JSONObject response) {
        if (response == null || !response.optBoolean("success", false)) {
            return null;
        }
        JSONArray list = response.optJSONArray("list");
        ArrayList<BlockRule> rules = new ArrayList<>();
        if (list == null) {
            return rules;
        }
        try {
            for (int i = 0; i < list.length(); i++) {
                rules.add(BlockRule.fromJson(list.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger2.error("BlocklistFetcher: unreadable entry: " + e);
            return null;
        }
        return rules;
    }
}
