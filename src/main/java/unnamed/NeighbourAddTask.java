/*
 * Turns a BlockRule into form parameters, queues a BlockListCreate ApiRequest through the
 * SessionManager and, on a response whose "success" is true, writes the rule to MessageInfoStore
 * before telling the listener. The static execute only forwards to the Companion, which holds no
 * state. A null response, a response without a true "success", and a Volley error all end in
 * onFailure and leave the local list untouched.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends a new block rule to the server (post/<app>/blocklist) and, once the server has it, keeps it in the local block list.
 * Exactly one listener method runs, on the main thread.
 */
public final class NeighbourAddTask {

    public interface NeighbourAddListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * The single Companion; both execute entry points run the same code.
     */
    public static final Companion Companion = new Companion();

    private NeighbourAddTask() {
    }

    public static void execute(Context context, BlockRule rule, NeighbourAddListener listener) {
        Companion.execute(context, rule, listener);
    }

    public static final class Companion {
        private Companion() {
        }

        public void execute(final Context context, final BlockRule rule, final NeighbourAddListener listener) {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ApiRequest.RequestType requestType = ApiRequest.RequestType.BlockListCreate;
            sessionManager.addRequest(new ApiRequest(sessionManager, requestType, toParams(rule), null,
                    new ApiRequest.ResponseListener(requestType) {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The base ResponseListener sees the response first, before the local
                            // store or the caller hears the outcome.
                            super.onResponse(response);
                            // optBoolean defaults to false, so {} or a missing "success" counts as
                            // failure; {"success":true} counts as success.
                            if (response != null && response.optBoolean("success", false)) {
                                // The local entry is written only after the server accepted the
                                // rule, so the local list never holds a rule the server refused.
                                MessageInfoStore.upsertBlockEntry(context, rule);
                                // A null listener is allowed; the server and local store are still
                                // updated.
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else if (listener != null) {
                                listener.onFailure();
                            }
                        }
                    },
                    new ApiRequest.ErrorListener(sessionManager, requestType, null) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The base ErrorListener handles the error first; the local list is
                            // not touched on this path.
                            super.onErrorResponse(error);
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }
                    }));
        }

        /** The rule's fields as form parameters, under the names BlockRule.toJson uses. */
        private static Map<String, String> toParams(BlockRule rule) {
            Map<String, String> params = new HashMap<>();
            JSONObject json = rule.toJson();
            // Every key of the rule's JSON becomes a parameter; the HashMap keeps no particular
            // key order.
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString renders non-string values as text, e.g. 5 becomes "5" and true becomes
                // "true".
                params.put(key, json.optString(key, ""));
            }
            return params;
        }
    }
}
