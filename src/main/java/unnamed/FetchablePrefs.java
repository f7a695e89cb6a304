package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FetchablePrefs {

    /**
     * Uses the app-wide default preferences. The fixed suffix in buildKey keeps these keys apart
     * from others stored there.
     */
    private static SharedPreferences getPrefs(Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    private static SharedPreferences.Editor getEditor(Context appContext) {
        return getPrefs(appContext).edit();
    }

    /**
     * Builds the SharedPreferences key for the given pair.
     */
    private static String buildKey(String callId, String playbackUrl) {
        // Example: callId "42" and playbackUrl "u" give "42-u:" followed by the fixed suffix.
        return callId + "-" + playbackUrl + ":com.welsanor.messaging.shared.prefs.fetchable";
    }

    /**
     * Saves whether the given pair is fetchable.
     */
    public static void setFetchable(Context appContext, String callId, String playbackUrl, boolean isFetchable) {
        SharedPreferences.Editor editor = getEditor(appContext);
        editor.putBoolean(buildKey(callId, playbackUrl), isFetchable);
        editor.apply();
    }

    /**
     * Return true if the given pair is fetchable; defaults to true.
     */
    public static boolean isFetchable(Context appContext, String callId, String playbackUrl) {
        // A pair never saved reads as fetchable. Only an explicit false marks it otherwise.
        return getPrefs(appContext).getBoolean(buildKey(callId, playbackUrl), true);
    }
}
