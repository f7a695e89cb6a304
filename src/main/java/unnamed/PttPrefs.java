package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the push-to-talk screen keeps per multicast group: its unread voice count, its voice state
 * (0 idle, 1 waiting, 2 receiving) and when the last voice was received. Kept per account, in a
 * preferences file of its own.
 */
public final class PttPrefs {

    private static final String FILE = "com.welsanor.pushtotalk.prefs";

    private PttPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String key(Context context, String groupId, String name) {
        return ProfileStore.getAccountId(context) + ":" + groupId + ":" + name;
    }

    public static int getUnreadCount(Context context, String groupId) {
        return prefs(context).getInt(key(context, groupId, "unread"), 0);
    }

    public static void setUnreadCount(Context context, String groupId, int count) {
        prefs(context).edit().putInt(key(context, groupId, "unread"), Math.max(0, count)).apply();
    }

    public static int getVoiceState(Context context, String groupId) {
        return prefs(context).getInt(key(context, groupId, "voice_state"), 0);
    }

    public static void setVoiceState(Context context, String groupId, int state) {
        prefs(context).edit().putInt(key(context, groupId, "voice_state"), state).apply();
    }

    /** The time text of the last voice received in the group, "" before the first. */
    public static String getLastVoiceReceivedDate(Context context, String groupId) {
        return prefs(context).getString(key(context, groupId, "last_voice"), "");
    }

    public static void setLastVoiceReceivedDate(Context context, String groupId, String date) {
        prefs(context).edit().putString(key(context, groupId, "last_voice"), date).apply();
    }
}
