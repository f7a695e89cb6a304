/*
 * Sends one request that logs the user out of all devices, identified by username, device key and
 * the app's package name. A reply with success true clears the stored token and reports success. A
 * false flag, a missing field or a network error reports an error message instead. A token-expired
 * case also sends the sign-out broadcast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

public class LogoutApi {
    private static final String TAG = "yd";

    public static interface LogoutCallback {
        public void onSuccess();
        public void onError(String message);
    }

    public static void logoutAllDevices (
            final Context context,
            String username,
            final LogoutCallback callback) {

        final SessionManager requestQueue = SessionManager.getInstance(context);

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("uuid", AppUtils.getPackageDeviceKey(context));

        // If the package lookup fails, bundleId stays empty and is still sent.
        String bundleId = "";
        try {
            PackageInfo pI = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            bundleId = pI.packageName;
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        params.put("bundleId", bundleId);

        ApiRequest.RequestType requestType = ApiRequest.RequestType.LogoutAllDevice;

        // The error listener uses this copy while the response listener uses callback directly;
        // both name the same object.
        final LogoutCallback finalCallback = callback;
        ApiRequest request = new ApiRequest(
                requestQueue,
                requestType,
                params,
                null,
                new ApiRequest.ResponseListener(requestType) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);

                try {
                    // getBoolean throws JSONException when "success" is absent or not a boolean,
                    // which lands in the catch below.
                    if (response.getBoolean("success")) {
                        // The token is cleared before onSuccess runs, so the callback already sees
                        // no stored token.
                        requestQueue.clearToken();
                        callback.onSuccess();
                    } else {
                        callback.onError("Logout from all devices failed");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.onError(e.getMessage());
                }
            }
        }, new ApiRequest.ErrorListener(requestQueue, requestType, new ApiRequest.ErrorListener.TokenExpiredCallback() {

            @Override
            public void onSignOut() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        }) {

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);

                NetworkResponse response = error.networkResponse;

                // VolleyError's message may be null, and in that case onError receives null.
                finalCallback.onError(error.getMessage());
            }
        });

        requestQueue.addRequest(request);
    }
}
