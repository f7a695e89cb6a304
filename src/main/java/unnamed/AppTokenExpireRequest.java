/*
 * Sends one app-token expiry request through the SessionManager request queue and reports the
 * outcome through ExpireCallback. The request has no params and no body; the token travels only as
 * a header set in the overridden getHeaders. For either outcome the shared ApiRequest listener
 * logic runs first through super, then the caller's callback: onSuccess for a response, or onError
 * with the Volley error message for a failure.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.AuthFailureError;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppTokenExpireRequest {
    private static final String TAG = "xz";

    /**
     * expireCallback is used without a null check, so callers must pass one; tokenExpiredCallback
     * is handed only to the shared ErrorListener.
     */
    public static void expireAppToken(final Context context, final String token,
                                      ApiRequest.ErrorListener.TokenExpiredCallback tokenExpiredCallback,
                                      final ExpireCallback expireCallback) {
        SessionManager sessionManager = SessionManager.getInstance(context);
        sessionManager.addRequest(new ApiRequest(sessionManager, ApiRequest.RequestType.AppTokenExpire,
                    null,
                    null,
                    new ApiRequest.ResponseListener(ApiRequest.RequestType.AppTokenExpire) {
                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            // app token expired! yaaaay
                            expireCallback.onSuccess();
                        }
                    },
                    new ApiRequest.ErrorListener(sessionManager, ApiRequest.RequestType.AppTokenExpire, tokenExpiredCallback) {
                        @Override
                        public void onError(VolleyError error) {
                            super.onError(error);

                            NetworkResponse e = error.networkResponse;
                            // Throwable.getMessage may be null, so onError can receive a null
                            // message.
                            expireCallback.onError(error.getMessage());
                        }
                    }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();

                String contentType = "application/x-www-form-urlencoded";
                headers.put("Content-Type", contentType);
                Logger2.debug("Header: Content-Type = " + contentType);

                headers.put("User-Agent", SessionManager.getUserAgent(context));
                Logger2.debug("User-Agent: " + SessionManager.getUserAgent(context));

                headers.put("X-frSIP-App-Token", token);
                Logger2.debug("Header: X-frSIP-Mobile = ***");

                return headers;
            }
        });
    }

    /**
     * One of these two methods is called per request, from the Volley response or error listener
     * above.
     */
    public interface ExpireCallback {
        /**
         * Called when the app token was expired successfully
         */
        void onSuccess();

        /**
         * Request error
         */
        void onError(String errorMessage);
    }
}
