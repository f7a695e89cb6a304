/*
 * Registers this device and its push token with the server and keeps the outcome in a
 * shared-preferences status: 0 not registered, 1 registered, 2 in progress. Each status change is
 * also sent as a local broadcast. registerDevice cancels any pending retry, skips the call when
 * already registered, builds the device payload and queues a DeviceRegister request. On failure it
 * resets the status and, if asked, runs itself again after 30 seconds through a shared Handler
 * until an attempt succeeds or cancelRetry stops the cycle.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiRequest.ErrorListener;
import unnamed.ApiRequest.ErrorListener.TokenExpiredCallback;
import unnamed.ApiRequest.RequestType;
import unnamed.ApiRequest.ResponseListener;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import android.support.v4.content.LocalBroadcastManager;

public class DeviceRegistrar {
    /**
     * The one retry that may be waiting; registerDevice and cancelRetry remove it from handler.
     */
    private static Runnable pendingRetry;
    /**
     * Created on the first retry and bound to the looper of the thread that schedules it, then
     * reused for later retries.
     */
    private static Handler handler;

    public static void registerDevice(final Context context, final String username, final String token, final boolean retry, final RegistrationCallback callback) {
        // Drops a queued retry so that a direct call and a timed retry do not both send requests.
        if (handler != null && pendingRetry != null) {
            handler.removeCallbacks(pendingRetry);
        }

        // Returns without calling the callback when already registered; status 0 or 2 continues to
        // a new request.
        if (getRegistrationStatus(context) == 1) {
            return;
        }

        setRegistrationStatus(context, 2); // 0: not registered yet - 1: registered - 2: registering now

        SessionManager sessionManager = SessionManager.getInstance(context);
        Map<String, String> payload = new HashMap<>();
        payload.put("username", username);
        payload.put("device", "Android");
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match is case-sensitive: manufacturer "Google" with model "Pixel 5" gives "Google
        // Pixel 5", while a model already starting "Google" is left as is.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        try {
            // URL-encoded as UTF-8, so spaces become '+', for example "Google+Pixel+5". UTF-8 is
            // always supported on the Java platform, so the plain fallback is not expected to run.
            final String encodedModel = URLEncoder.encode(model, "UTF-8");
            payload.put("model", encodedModel);
        } catch (UnsupportedEncodingException e1) {
            payload.put("model", model);
        }
        String versionName = "";
        String packageName = "";
        try {
            // If the package lookup fails, version and bundleId are sent as empty strings.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            packageName = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        payload.put("version", versionName);
        final String deviceKey = AppUtils.getPackageDeviceKey(context);
        payload.put("uuid", deviceKey);
        payload.put("registrationId", token);
        payload.put("bundleId", packageName);
        String osVersion = "" + android.os.Build.VERSION.RELEASE;
        payload.put("osVersion", osVersion);
        String deviceName = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            deviceName = bluetoothAdapter.getName();
        }
        // Without a Bluetooth adapter or adapter name, the device name falls back to the
        // already-encoded model from the payload.
        if (deviceName == null) {
            deviceName = payload.get("model");
        }
        payload.put("deviceName", deviceName);
        Logger2.log(payload.toString());
        RequestType requestType = RequestType.DeviceRegister;
        sessionManager.addRequest(new ApiRequest(sessionManager,
                requestType,
                payload,
                null,
                new ResponseListener(requestType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        // Only a successful response sets status 1, which makes later
                        // registerDevice calls return at once.
                        setRegistrationStatus(context, 1); // 0: not registered yet - 1: registered - 2: registering now
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                },
                new ErrorListener(sessionManager, requestType, new TokenExpiredCallback() {
                    @Override
                    public void onSignOut() {
                        // trigger signout
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
                    }
                }) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // Reset to 0 before any retry is scheduled, so the retry's own status
                        // check lets it through.
                        setRegistrationStatus(context, 0); // 0: not registered yet - 1: registered - 2: registering now
                        NetworkResponse errorDetail = error.networkResponse;
                        if (callback != null) {
                            callback.onError(error.getMessage());
                        }
                        if (retry) {
                            // The retry passes retry=true, so each failed attempt schedules
                            // another one 30 seconds later.
                            scheduleRetry(context, username, token, callback);
                        }
                    }
                }
        ));
    }

    private static void scheduleRetry(final Context context, final String username, final String token, final RegistrationCallback callback) {
        if (handler == null) {
            handler = new Handler();
        }
        pendingRetry = new Runnable() {
            @Override
            public void run() {
                registerDevice(context, username, token, true, callback);
            }
        };
        // The delay is 30000 ms. pendingRetry is replaced each time, so only the latest Runnable
        // is tracked for removal.
        handler.postDelayed(pendingRetry, 30000);
    }

    public static void cancelRetry(Context context) {
        if (pendingRetry != null) {
            handler.removeCallbacks(pendingRetry);
        }
        // Resets the stored status to 0 and broadcasts it, even when no retry was pending.
        setRegistrationStatus(context, 0); // 0: not registered yet - 1: registered - 2: registering now
    }

    public static void setRegistrationStatus(Context context, int status) {
        // Always broadcasts, because it passes false for isInternetOpen.
        saveRegistrationStatus(context, status, /*isInternetOpen=*/false);
    }

    public static void saveRegistrationStatus(Context context, int status, boolean isInternetOpen) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", status).apply();

        // Passing true stores the status without a broadcast. The broadcast carries the status
        // under the same key the preferences use.
        if (!isInternetOpen) {
            Intent intent = new Intent("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST");
            intent.putExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static int getRegistrationStatus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0, not registered, when nothing has been stored.
        return prefs.getInt("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0);
    }

    public interface RegistrationCallback {
        void onSuccess();

        void onError(String errorMessage);
    }
}
