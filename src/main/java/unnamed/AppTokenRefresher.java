/*
 * Sends one app-token refresh request through the shared SessionManager queue and reports the
 * outcome to an optional TokenRefreshCallback. The server's "success" boolean decides between
 * onSuccess and onError. A missing field and any network error also end in onError, and a null
 * callback is skipped.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest.ErrorListener;
import unnamed.ApiRequest.ErrorListener.TokenExpiredCallback;
import unnamed.ApiRequest.RequestType;
import unnamed.ApiRequest.ResponseListener;

public class AppTokenRefresher {
    private static final String TAG = "yg";

    public interface TokenRefreshCallback {
        void onSuccess();

        void onError(String msg);
    }

    /**
     * Returns at once, and the result arrives later through the listeners. Payload and the fourth
     * argument are null, and tokenExpiredCallback is passed to the ErrorListener unchanged.
     */
    public static void refreshAppToken(final Context context, TokenExpiredCallback tokenExpiredCallback, final TokenRefreshCallback callback) {
        final SessionManager sessionManager = SessionManager.getInstance(context);
        RequestType requestType = RequestType.AppTokenRefresh;
        sessionManager.addRequest(new ApiRequest(sessionManager,
                requestType,
                null,
                null,
                new ResponseListener(requestType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        try {
                            // Only the success flag is read from the response; no token is taken
                            // from it here.
                            if (response.getBoolean("success")) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError("AppTokenRefresh not successful");
                                }
                            }
                        } catch (JSONException e) {
                            // Reached when "success" is absent or cannot be read as a boolean; the
                            // exception message goes to the callback.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(e.getMessage());
                            }
                        }
                    }
                },
                new ErrorListener(sessionManager, requestType, tokenExpiredCallback) {
                    @Override
                    public void onError(VolleyError error) {
                        // The base ErrorListener runs first; the callback then gets the
                        // VolleyError message, which may be null.
                        super.onError(error);
                        NetworkResponse errorDetail = error.networkResponse;
                        if (callback != null) {
                            callback.onError(error.getMessage());
                        }
                    }
                }
        ));
    }
}
