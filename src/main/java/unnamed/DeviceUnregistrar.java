/*
 * Unregisters this device from the server and then expires the app token it used. The token is
 * read and cleared from the SessionManager before the request, so the request's header override
 * sends the captured value explicitly. A true "success" leads to AppTokenExpireRequest with that
 * same token, whose result becomes the final callback result. Any other outcome reports onError,
 * and the callback is used without null checks.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest.ErrorListener;
import unnamed.ApiRequest.ErrorListener.TokenExpiredCallback;
import unnamed.ApiRequest.RequestType;
import unnamed.ApiRequest.ResponseListener;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.AuthFailureError;

public class DeviceUnregistrar {

    private static final String TAG = "yk";

    public static void unregisterDevice(final Context context, final String username, TokenExpiredCallback tokenExpiredCallback, final UnregistrationCallback callback) {
        final SessionManager sessionManager = SessionManager.getInstance(context);
        final String token = sessionManager.getToken();
        // Cleared before the request is even sent, so the local token is gone whatever the server
        // answers.
        sessionManager.clearToken();
        Map<String, String> payload = new HashMap<>();
        payload.put("username", username);
        // The same uuid and bundleId fields that DeviceRegistrar sends.
        String deviceKey = AppUtils.getPackageDeviceKey(context);
        payload.put("uuid", deviceKey);
        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        payload.put("bundleId", packageName);
        RequestType requestType = RequestType.DeviceUnRegister;
        sessionManager.addRequest(new ApiRequest(sessionManager,
                requestType,
                payload,
                null,
                new ResponseListener(requestType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        try {
                            // A false "success" is reported through callback.onError.
                            if (response.getBoolean("success")) {
                                // Passes the token captured before clearing, because
                                // SessionManager no longer holds it.
                                clearSessionAfterUnregister(context, token, tokenExpiredCallback, callback);
                            } else {
                                callback.onError("Device unregistration was not successful");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e.getMessage());
                        }
                    }
                },
                new ErrorListener(sessionManager, requestType, tokenExpiredCallback) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        NetworkResponse errorDetail = error.networkResponse;
                        callback.onError(error.getMessage());
                    }
                }
        ) {

            // Replaces ApiRequest's headers with a form content type, the user agent and the
            // captured token. The token value itself is not logged.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                Logger2.log("Header: Content-Type = application/x-www-form-urlencoded");
                params.put("User-Agent", SessionManager.getUserAgent(context));
                Logger2.log("User-Agent: " + SessionManager.getUserAgent(context));
                params.put("X-frSIP-App-Token", token);
                Logger2.log("Header: X-frSIP-Mobile = <hidden>");

                return params;
            }

        });
    }

    private static void clearSessionAfterUnregister(Context context, String token, TokenExpiredCallback tokenExpiredCallback, final UnregistrationCallback callback) {
        // The unregister callback completes only when the expire request does, with onSuccess and
        // onError forwarded one to one.
        AppTokenExpireRequest.expireAppToken(context, token, tokenExpiredCallback, new AppTokenExpireRequest.ExpireCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    public interface UnregistrationCallback {
        void onSuccess();

        void onError(String errorMessage);
    }
}
