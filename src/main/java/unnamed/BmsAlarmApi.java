package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BmsAlarmApi {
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

        final RequestQueue requestQueue = RequestQueue.getInstance(context);

        BaseRequest.RequestType requestType = BaseRequest.RequestType.GetBmsAlarm;

        Map<String, String> params = new HashMap<>();
        params.put("page", page + "");
        params.put("start", start + "");
        params.put("limit", limit + "");
        params.put("missed", missed ? "1" : "0");

        Map<String, String> path = new HashMap<>();
        path.put("user", username);

        BaseRequest.BaseRequestCallback.BaseRequestSignOutListener signOutListener = new BaseRequest.BaseRequestCallback.BaseRequestSignOutListener() {

            @Override
            public void onSignOut() {
                gb.a(context).a(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        };

        BaseRequest request = new BaseRequest(
                requestQueue,
                requestType,
                params,
                path,
                new BaseRequest.ResponseListener(requestType) {
            @Override
            public void a(JSONObject response) {
                super.a(response);

                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new BaseRequest.BaseRequestCallback(requestQueue, requestType, signOutListener) {

            @Override
            public void a(qq error) {
                super.a(error);

                if (callback != null) {
                    callback.onError();
                }
            }
        });

        requestQueue.addRequest(request);
    }
}
