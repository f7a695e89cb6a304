package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.welsanor.messaging.common.Messaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs the user in to the profile's server: keeps the profile (ProfileStore), asks for an app
 * token (post/<app>/token/request), logs this device in (post/<app>/device/login), then writes the
 * SIP account settings the SIP service reads and the autostart flag, and calls back on the main
 * thread. It also applies the settings the server sends later (the SIM-ring extra, the feature
 * permissions) and opens the login QR codes.
 */
public final class LoginHelper {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Where the key of the login QR codes is configured; the default is the res placeholder. */
    private static final String PREF_QR_KEY = "com.welsanor.frsiplibrary.pref.qrcode.key";

    private LoginHelper() {
    }

    public interface LoginCallback {
        /**
         * Signed in; the user name, password and SIP domain, in the order the login view's
         * showRegistered(extension, username, password, domain) takes them after the extension.
         */
        void onSuccess(String username, String password, String domain);

        void onError(String errorMessage);
    }

    public static void startLogin(final Context context, final String server, final String username, final String password,
                                  final boolean keepAlive, final boolean forceRegister, final LoginCallback callback) {
        ProfileStore.saveProfile(context, username, password, server);
        SessionManager.saveProfileAddress(context, server);

        final SessionManager sessionManager = SessionManager.getInstance(context);
        sessionManager.clearToken();
        final String uuid = AppUtils.getPackageDeviceKey(context);
        // A profile from a QR code proves itself with the plain password, any other with its hash.
        final String info = ProfileStore.isFromQrCode(context) ? password : ProfileStore.getPasswordMd5Md5(context);

        Map<String, String> tokenParams = new HashMap<>();
        tokenParams.put("username", username);
        tokenParams.put("uuid", uuid);
        tokenParams.put("info", info);
        tokenParams.put("data", ProfileStore.getPasswordMd5(context));

        ApiRequest.RequestType tokenType = ApiRequest.RequestType.AppTokenRequest;
        sessionManager.addRequest(new ApiRequest(sessionManager, tokenType, tokenParams, null,
                new ApiRequest.ResponseListener(tokenType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        String token = response != null ? response.optString("token", "") : "";
                        if (response == null || !response.optBoolean("success", false) || token.isEmpty()) {
                            callback.onError(errorOf(response));
                            return;
                        }
                        sessionManager.saveToken(token);
                        loginDevice(context, sessionManager, server, username, password, uuid, info, keepAlive, callback);
                    }
                },
                new ApiRequest.ErrorListener(sessionManager, tokenType, null) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        callback.onError(messageOf(error));
                    }
                }));
    }

    private static void loginDevice(final Context context, SessionManager sessionManager, final String server,
                                    final String username, final String password, String uuid, String info,
                                    final boolean keepAlive, final LoginCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("uuid", uuid);
        params.put("info", info);
        params.put("device", "Android");
        params.put("model", Build.MODEL);
        params.put("version", sessionManager.getVersionName() != null ? sessionManager.getVersionName() : "");
        params.put("bundleId", context.getPackageName());
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("deviceName", deviceName());

        ApiRequest.RequestType loginType = ApiRequest.RequestType.Login;
        sessionManager.addRequest(new ApiRequest(sessionManager, loginType, params, null,
                new ApiRequest.ResponseListener(loginType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        if (response == null || !response.optBoolean("success", false)) {
                            callback.onError(errorOf(response));
                            return;
                        }
                        String fullName = response.optString("fullname", "");
                        ProfileStore.setFullName(context, fullName);
                        JSONObject permission = response.optJSONObject("permission");
                        if (permission != null) {
                            saveAppPermissions(context, permission);
                        }
                        String domain = saveSipAccount(context, response.optJSONObject("sip"), server, username, password);
                        saveServerSettings(context, response);
                        // Signed in: the app starts its services from now on (MainActivity sends
                        // a user without autostart back to the splash); sign-out clears it.
                        AppUtils.setAutoStart(context, true);
                        callback.onSuccess(username, password, domain);
                    }
                },
                new ApiRequest.ErrorListener(sessionManager, loginType, null) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        callback.onError(messageOf(error));
                    }
                }));
    }

    /**
     * What the rest of the app reads about the server from the login answer: the 4.0 features
     * (server_version 4.0 or later), the server's time zone (seconds east of UTC), the user's
     * extension (shown as the SIP status) and whether messaging is on (the answer names an XMPP
     * domain).
     */
    private static void saveServerSettings(Context context, JSONObject response) {
        AppUtils.setServerFourPointZero(context, isVersionAtLeast(response.optString("server_version", ""), 4, 0));
        // A 4.0 server serves the numbering plan (schedule, statuses, time slots) over its REST
        // API; an older one only over the legacy encrypted protocol (port 13134).
        AppUtils.setUseHttpInNumberingPlan(context, isVersionAtLeast(response.optString("server_version", ""), 4, 0));
        AppUtils.setServerTimezone(context, response.optLong("timezone", 0));
        ProfileStore.setFixedExtension(context, response.optString("extension", ""));
        AppUtils.setMessagingEnabled(context, !response.optString("xmpp_domain", "").isEmpty());
        // the chat window sends read receipts to a 4.4 server or later
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                context.getString(R.string.pref_last_login_server_version), response.optString("server_version", "")).apply();
    }

    /** "4.4" is at least 4.0; a version that is not "major.minor..." numbers is not. */
    static boolean isVersionAtLeast(String version, int major, int minor) {
        String[] parts = version.trim().split("\\.");
        try {
            int actualMajor = Integer.parseInt(parts[0]);
            int actualMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return actualMajor > major || (actualMajor == major && actualMinor >= minor);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The SIP account of the user: the registrar is the server's answer (sip.domain, else the
     * profile server), with its transport and port when the server gives them. Returns the
     * registrar.
     */
    private static String saveSipAccount(Context context, JSONObject sip, String server, String username, String password) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_username_key), username);
        editor.putString(context.getString(R.string.pref_passwd_key), password);
        String domain = sip != null ? sip.optString("domain", server) : server;
        if (domain.isEmpty()) {
            domain = server;
        }
        editor.putString(context.getString(R.string.pref_domain_key), domain);
        if (sip != null && sip.has("protocol")) {
            editor.putString(context.getString(R.string.pref_protocol_key), sip.optString("protocol"));
        }
        if (sip != null && sip.has("port")) {
            editor.putString(context.getString(R.string.pref_server_port_key), String.valueOf(sip.optInt("port")));
        }
        editor.apply();
        return domain;
    }

    /**
     * Takes the "simring" extra of the server's list. The server keeps it inverted: 1 turns the
     * simultaneous ringing of the user's phone off (MainPresenter sends the negation as well).
     */
    public static void applySimRingSetting(Context context, JSONArray extras) throws JSONException {
        for (int i = 0; i < extras.length(); i++) {
            JSONObject extra = extras.getJSONObject(i);
            if ("simring".equalsIgnoreCase(extra.optString("name"))) {
                String value = extra.optString("value", "0");
                boolean serverFlag = "1".equals(value) || "true".equalsIgnoreCase(value);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(context.getString(R.string.pref_simultaneous_call), !serverFlag)
                        .apply();
                return;
            }
        }
    }

    /** Keeps the user's feature permissions; an answer without all of them is ignored. */
    public static void saveAppPermissions(Context context, JSONObject permissions) {
        FeaturePermissions featurePermissions = FeaturePermissions.fromJson(permissions);
        if (featurePermissions != null) {
            MessageInfoStore.savePermission(context, featurePermissions);
        }
    }

    /**
     * Opens the data of a login QR code: base64 of AES-128-CBC (zero IV) over the JSON
     * {username, password, server}. The key is a setting of the app (PREF_QR_KEY), the
     * qr_code_key resource until one is set.
     */
    public static String decrypt(String data) throws GeneralSecurityException, UnsupportedEncodingException {
        Context context = Messaging.getInstance().getApplication();
        String key = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_QR_KEY, context.getString(R.string.qr_code_key));
        byte[] sealed = Base64.decode(data.trim(), Base64.DEFAULT);
        return new String(new AesCipher(key).decrypt(sealed), UTF_8);
    }

    private static String deviceName() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String name = adapter != null ? adapter.getName() : null;
            if (name != null && !name.isEmpty()) {
                return name;
            }
        } catch (SecurityException e) {
            // the Bluetooth name needs a permission on recent Android versions
        }
        return Build.MODEL;
    }

    private static String errorOf(JSONObject response) {
        return response != null ? response.optString("error", "") : "";
    }

    private static String messageOf(VolleyError error) {
        String message = error != null ? error.getMessage() : null;
        return message != null ? message : String.valueOf(error);
    }
}
