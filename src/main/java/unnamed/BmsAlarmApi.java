/*
 * Builds and queues one paged request for a user's BMS alarms, then reports the JSON reply or a
 * failure through BmsAlarmCallback. Paging values go in params and the username fills the path. A
 * token-expired case ends in an app-wide sign-out broadcast. Caller callbacks run only after the
 * base ApiRequest listeners have handled the outcome.
 */
package unnamed;

import com.android.volley.VolleyError;
import android.support.v4.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BmsAlarmApi {
    /**
     * onError carries no detail; callers learn only that the request failed.
     */
    public static interface BmsAlarmCallback {
        public void onSuccess(JSONObject response);
        public void onError();
    }

    public static void fetchBmsAlarms (
            final Context context,
            String username,
            boolean missed,
            int page,
            int start,
            int limit,
            final BmsAlarmCallback callback) {

        final SessionManager requestQueue = SessionManager.getInstance(context);

        ApiRequest.RequestType requestType = ApiRequest.RequestType.GetBmsAlarm;

        Map<String, String> params = new HashMap<>();
        params.put("page", page + "");
        params.put("start", start + "");
        params.put("limit", limit + "");
        // Numbers are sent as decimal strings, so page 2 becomes "2". The missed flag is sent as
        // "1" or "0".
        params.put("missed", missed ? "1" : "0");

        Map<String, String> path = new HashMap<>();
        path.put("user", username);

        // Handed to ApiRequest.ErrorListener; when it calls onSignOut, a local broadcast announces
        // an automatic sign-out to the rest of the app.
        ApiRequest.ErrorListener.TokenExpiredCallback signOutListener = new ApiRequest.ErrorListener.TokenExpiredCallback() {

            @Override
            public void onSignOut() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        };

        ApiRequest request = new ApiRequest(
                requestQueue,
                requestType,
                params,
                path,
                new ApiRequest.ResponseListener(requestType) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);

                // A null callback is allowed; the request still runs and only the base listener
                // sees the outcome.
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new ApiRequest.ErrorListener(requestQueue, requestType, signOutListener) {

            @Override
            public void onError(VolleyError error) {
                super.onError(error);

                if (callback != null) {
                    callback.onError();
                }
            }
        });

        requestQueue.addRequest(request);
    }
}
