/*
 * Companion.setSimRing queues one ChangeUserExtra ApiRequest through the shared SessionManager
 * with username, the name simring and the value "1" for true or "0" for false. The listener is
 * optional. It gets onSuccess only when the reply holds a true success field, and onFailure for
 * any other reply or for a Volley error.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the user's "simring" extra on the server (put/<app>/extra/): whether a call also rings
 * the user's phone at the same time. The server keeps the flag inverted (see
 * LoginHelper.applySimRingSetting), so the caller passes the value to store.
 */
public final class SimRingSetter {
    public static final Companion Companion = new Companion();

    private SimRingSetter() {
    }

    public interface SimRingListener {
        void onSuccess();

        void onFailure();
    }

    public static final class Companion {
        private Companion() {
        }

        public void setSimRing(Context context, String username, boolean value, final SimRingListener listener) {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ApiRequest.RequestType requestType = ApiRequest.RequestType.ChangeUserExtra;
            Map<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("name", "simring");
            params.put("value", value ? "1" : "0");

            sessionManager.addRequest(new ApiRequest(sessionManager, requestType, params, null,
                    new ApiRequest.ResponseListener(requestType) {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The base listener's handling runs first, and it runs even when no
                            // listener is given.
                            super.onResponse(response);
                            if (listener == null) {
                                return;
                            }
                            // A null reply, or one without a true success field, counts as failure
                            // because optBoolean defaults to false.
                            if (response != null && response.optBoolean("success", false)) {
                                listener.onSuccess();
                            } else {
                                listener.onFailure();
                            }
                        }
                    },
                    new ApiRequest.ErrorListener(sessionManager, requestType, null) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The base error handling runs first, then onFailure follows for every
                            // Volley error when a listener is present.
                            super.onErrorResponse(error);
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }
                    }));
        }
    }
}
