package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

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

        final RequestQueue requestQueue = RequestQueue.getInstance(context);

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("uuid", TimeUtils.getPackageDeviceKey(context));

        String bundleId = "";
        try {
            PackageInfo pI = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            bundleId = pI.packageName;
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        params.put("bundleId", bundleId);

        BaseRequest.RequestType requestType = BaseRequest.RequestType.LogoutAllDevice;

        final LogoutCallback finalCallback = callback;
        BaseRequest request = new BaseRequest(
                requestQueue,
                requestType,
                params,
                null,
                new BaseRequest.ResponseListener(requestType) {
            @Override
            public void a(JSONObject response) {
                super.a(response);

                try {
                    if (response.getBoolean("success")) {
                        requestQueue.clearToken();
                        callback.onSuccess();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.onError(e.getMessage());
                }
            }
        }, new BaseRequest.BaseRequestCallback(requestQueue, requestType, new BaseRequest.BaseRequestCallback.BaseRequestSignOutListener() {

            @Override
            public void onSignOut() {
                context.sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        }) {

            @Override
            public void a(qq error) {
                super.a(error);

                qg response = error.a;

                finalCallback.onError(error.getMessage());
            }
        });

        requestQueue.addRequest(request);
    }
}
