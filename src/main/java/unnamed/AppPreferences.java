/*
 * Reads the user's notification and attachment-download settings from the app's default
 * SharedPreferences. Each preference key is a string resource id kept in a static constant and
 * resolved through the given Context on every read, so the stored key is the resource's text
 * rather than the id. Sound, vibration and mobile-data downloads default to on when unset,
 * roaming-data downloads default to off, and the tone falls back to the system ringtone setting
 * URI.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    private static AppPreferences sInstance;

    private final static int soundsPrefRes = AppResources.StringResources.pref_sounds;
    private final static int vibratePrefRes = AppResources.StringResources.pref_vibrate;
    private final static int notificationTonePrefRes = AppResources.StringResources.pref_notification_tone;
    private final static int mobileDataPrefRes = AppResources.StringResources.pref_mobile_data_for_attachments;
    private final static int roamingDataPrefRes = AppResources.StringResources.pref_roaming_data_for_attachments;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the public
     * constructor still allows separate instances, which behave the same because the class holds
     * no instance state.
     */
    public static AppPreferences getInstance() {
        if (sInstance == null)
            sInstance = new AppPreferences();
        return sInstance;
    }

    public AppPreferences() {

    }

    public static int getSoundsPrefRes() {
        return soundsPrefRes;
    }

    public static int getVibratePrefRes() {
        return vibratePrefRes;
    }

    public static int getNotificationTonePrefRes() {
        return notificationTonePrefRes;
    }

    public static int getMobileDataPrefRes() {
        return mobileDataPrefRes;
    }

    public static int getRoamingDataPrefRes() {
        return roamingDataPrefRes;
    }

    public boolean isSoundEnabled(Context cntx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
        return prefs.getBoolean(cntx.getString(getSoundsPrefRes()), true);
    }

    public boolean isVibrateEnabled(Context cntx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
        return prefs.getBoolean(cntx.getString(getVibratePrefRes()), true);
    }

    public String getNotificationTone(Context cntx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
        return prefs.getString(cntx.getString(getNotificationTonePrefRes()), "content://settings/system/ringtone");
    }

    public boolean isMobileDataForAttachmentsEnabled(Context cntx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
        return prefs.getBoolean(cntx.getString(getMobileDataPrefRes()), true);

    }

    public boolean isRoamingDataForAttachmentsEnabled(Context cntx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
        // Unlike mobile data, roaming downloads stay off until the user turns them on.
        return prefs.getBoolean(cntx.getString(getRoamingDataPrefRes()), false);
    }

}
