/*
 * Keeps the server address, port, user name and password in one private SharedPreferences file and
 * builds ServerClient instances from them. The API classes extend it to reach createApiClient and
 * share ErrorCallback. saveSettings must have run for a client to get real values, since
 * createApiClient falls back to empty strings.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsApi {

    public interface ErrorCallback {

        void onError(String errorMessage);

    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * createApiClient call right after this sees the new values.
     */
    public static void saveSettings(Context ctx, String address, String port, String username,
                                     String password) {
        SharedPreferences.Editor editor = getSettingsPreferences(ctx).edit();
        editor.putString(SETTINGS_ADDRESS_KEY, address);
        editor.putString(SETTINGS_PORT_KEY, port);
        editor.putString(SETTINGS_USERNAME_KEY, username);
        editor.putString(SETTINGS_PASSWORD_KEY, password);
        editor.apply();
    }

    private static SharedPreferences getSettingsPreferences(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(SETTINGS_NUMBERING_PLAN_SHARED_PREFS,
                Context.MODE_PRIVATE);
        return preferences;
    }

    private static final String SETTINGS_ADDRESS_KEY =
            "com.welsanor.settings.network.SettingsNetworkRequest.ADDRESS_KEY";
    private static final String SETTINGS_PORT_KEY =
            "com.welsanor.settings.network.SettingsNetworkRequest.PORT_KEY";
    private static final String SETTINGS_USERNAME_KEY =
            "com.welsanor.settings.network.SettingsNetworkRequest.USERNAME_KEY";
    private static final String SETTINGS_PASSWORD_KEY =
            "com.welsanor.settings.network.SettingsNetworkRequest.PASSWORD_KEY";
    private static final String SETTINGS_NUMBERING_PLAN_SHARED_PREFS =
            "com.welsanor.settings.network.SettingsNetworkRequest.SETTINGS_NUMBERING_PLAN_SHARED_PREFS";

    /**
     * Reads the stored values afresh on each call, so every new client uses the settings saved
     * most recently.
     */
    public static ServerClient createApiClient(Context ctx) {
        SharedPreferences preferences = getSettingsPreferences(ctx);
        String add = preferences.getString(SETTINGS_ADDRESS_KEY, "");
        String port = preferences.getString(SETTINGS_PORT_KEY, "");
        String username = preferences.getString(SETTINGS_USERNAME_KEY, "");
        String password = preferences.getString(SETTINGS_PASSWORD_KEY, "");

        ServerClient client = new ServerClient(ctx, add, port, username, password);
        return client;
    }

}
