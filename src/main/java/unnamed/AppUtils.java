/*
 * Static helpers used across the app: typed getters and setters over the default
 * SharedPreferences, date and time formatting in the default locale and time zone, device and OS
 * checks, small string utilities, and one-time moves of legacy external-storage folders. Each
 * preference getter supplies the value returned when nothing was stored. The date helpers build on
 * one another: formatHourMinuteAsTime goes through hoursMinutesToMillis and formatMillisAsTime,
 * and the year/month/day formatters take 1-based months and convert them for Calendar.
 * DeviceIdentity keeps a UUID cached for the process and persisted in its own preferences file,
 * and getPackageDeviceKey joins it with the package name.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class AppUtils {

    private static final String TAG = "yw";

    public static boolean isValidIpv4(String ip) {
        try {
            if (ip == null || ip.isEmpty()) return false;

            // split drops trailing empty strings, so "1.2.3.4." still yields four parts; the
            // endsWith check below rejects it.
            String[] parts = ip.split( "\\." );
            if ( parts.length != 4 ) return false;

            for ( String s : parts ) {
                // An empty part, as in "1..2.3", makes parseInt throw, and the catch turns that
                // into false.
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) ) return false;
            }
            return !ip.endsWith(".");
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * True only for one exact manufacturer and model pair, compared case-insensitively; both
     * values are logged on every call.
     */
    public static boolean isKyoceraDevice() {
        Logger2.debug(TAG, Build.MANUFACTURER + " / " + Build.MODEL);
        return (Build.MANUFACTURER.equalsIgnoreCase("KYOCERA")
                && Build.MODEL.equalsIgnoreCase("NP501KC"));
    }

    /**
     * Set the number of unheard or unread voicemails.
     * @param context the application context.
     * @param username prefix of the preference key.
     * @param count the number of unheard or unread voicemails.
     */
    public static void setVoicemailCount(Context context, String username, int count) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Prefixing the key with the username keeps a separate count per account;
        // getVoicemailCount must build the same key.
        String key = username + "com.welsanor.key.voicemail.count";
        editor.putInt(key, count);
        // apply writes to disk in the background, but the new value is visible to
        // getVoicemailCount at once.
        editor.apply();
    }

    /**
     * Get the number of unheard or unread voicemails.
     * @param context the application context.
     * @param username prefix of the preference key.
     * @return the number of unheard or unread voicemails.
     */
    public static int getVoicemailCount(Context context, String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = username + "com.welsanor.key.voicemail.count";
        // Falls back to 0 for a username that never had a count stored.
        return prefs.getInt(key, 0);
    }

    /**
     * Set the healthcare spec home url.
     * @param context the application context.
     */
    public static void setHealthcareHomeUrl(Context context, String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.welsanor.key.healthcare.home.url", url);
        editor.apply();
    }

    /**
     * Get the healthcare spec home url.
     * @param context the application context.
     * @return the healthcare spec home url.
     */
    public static String getHealthcareHomeUrl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string is returned when no URL was stored.
        return prefs.getString("com.welsanor.key.healthcare.home.url", "");
    }



    /**
     * One-way flag: nothing in this class clears it, so isAutoStartWasAsked stays true after the
     * first call.
     */
    public static void setAutoStartWasAsked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.welsanor.key.auto.start.was.asked", true);
        editor.apply();
    }

    public static boolean isAutoStartWasAsked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("com.welsanor.key.auto.start.was.asked", false);
    }

    public static void setMessagingEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.welsanor.key.messaging.enabled", enabled);
        editor.apply();
    }

    /**
     * Defaults to false until setMessagingEnabled stores a value.
     */
    public static boolean isMessagingEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("com.welsanor.key.messaging.enabled", false);
    }

    public static void setUseHttpInNumberingPlan(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.welsanor.key.use.http.in.numbering.plan", enabled);
        editor.apply();
    }


    public static boolean isUseHttpInNumberingPlan(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("com.welsanor.key.use.http.in.numbering.plan", false);
    }

    public static void setServerTimezone(Context context, long timezone) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("com.welsanor.key.server.timezone", timezone);
        editor.apply();
    }

    public static long getServerTimezone(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when setServerTimezone was never called; the value is stored and returned as
        // given, with no conversion.
        return prefs.getLong("com.welsanor.key.server.timezone", 0);
    }


    /**
     * Unlike the other flags, the key comes from a string resource, so it stays the same as
     * wherever else that resource is used.
     */
    public static void setAutoStart(Context context, boolean isEnabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.pref_autostart_key), isEnabled);
        editor.apply();
    }


    public static boolean isAutoStart(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.pref_autostart_key), false);
    }


    public static void setServerFourPointZero(Context context, boolean isServerFourPointZero) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.welsanor.key.server.four_point_zero", isServerFourPointZero);
        editor.apply();
    }

    /**
     * Defaults to false when never set.
     */
    public static boolean isServerFourPointZero(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("com.welsanor.key.server.four_point_zero", false);
    }


    /**
     * Reads the wired-headset state from AudioManager on each call; nothing is cached.
     */
    public static boolean isWiredHeadsetOn2(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.isWiredHeadsetOn();
    }

    public static void setElevation(Context context, View view) {
        // getDimension returns the dimension already converted to pixels for this screen.
        float elevation = context.getResources().getDimension(
                R.dimen.default_action_bar_elevation);
        // The cast truncates, e.g. 4.9 px becomes 4.
        int height = (int) elevation;
        ViewCompat.setElevation(view, height);
    }

    /**
     * Gets the current system time in milliseconds.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Pads a number below 10 with a leading 0
     */
    public static String padTwoDigits(int digit) {
        // Only values below 10 get the prefix, so 5 gives "05" and 12 gives "12"; a negative such
        // as -3 also gets it and becomes "0-3".
        return digit < 10 ? "0" + String.valueOf(digit) : String.valueOf(digit);
    }

    public static void sendBroadcast(Context context, String action, Map<String, String> extras) {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get it; each map entry becomes a String extra, and a null map sends the bare action.
        Intent intent = new Intent(action);

        if (extras != null) {
            for (String key : extras.keySet()) {
                intent.putExtra(key, extras.get(key));
            }
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static String getAndroidId(Context context) {
        // DeviceIdentity reads this same setting when it first builds its UUID.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Drawable tintDrawable(Drawable drawable, int accentColor) {
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        drawable.mutate();
        // MULTIPLY scales each channel by the accent color, so white areas take the accent color
        // and black stays black.
        drawable.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
        return drawable;
    }

    /**
     * Hides keyboard from screen.
     */
    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so the call does nothing.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the application label from the given Context.
     */
    public static String getAppLabel(Context context) {
        // labelRes is the resource ID of the application label, resolved here in the current
        // locale.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.75 is 27.5 and gives 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static long hoursMinutesToMillis(int hours, int minutes) {
        // E.g. 1 hour 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms; no range check, so 25
        // hours is accepted.
        return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
    }

    public static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    /**
     * Sort a map by value
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map) {
        // Entries are copied into a list so they can be sorted; Collections.sort is stable, so
        // entries with equal values keep the input map's iteration order.
        List<Map.Entry<K, V>> list =
                new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                // Ascending by value; a null value makes compareTo throw.
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // LinkedHashMap keeps insertion order, which here is the sorted order; a plain HashMap
        // would lose it.
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static String formatPhoneNumber(String phoneNum) {
        // From Lollipop the default locale's country picks the formatting rules; earlier versions
        // use the one-argument formatter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String countryCode = Locale.getDefault().getCountry();
            String formattedString = PhoneNumberUtils.formatNumber(phoneNum, countryCode);
            // Dashes become spaces and then all spaces are removed, so the result keeps whatever
            // else the formatter produced, such as parentheses or a leading plus; a null from the
            // formatter returns the input unchanged.
            return formattedString != null ?
                    formattedString.replaceAll("-", " ").replace(" ", "")
                    : phoneNum;
        } else {
            String formattedString = PhoneNumberUtils.formatNumber(phoneNum);
            return formattedString != null ?
                    formattedString.replaceAll("-", " ").replace(" ", "")
                    : phoneNum;
        }
    }

    /**
     * A number or SIP address as dialled: spaces, brackets and dashes are dropped from the user
     * part, the "@domain" is kept, e.g. "(555) 123-4567" gives "5551234567". Null gives "".
     */
    public static String normalizeAddress(String address) {
        if (address == null) {
            return "";
        }
        // Trimming first keeps leading or trailing whitespace out of the domain part.
        String user = address.trim();
        String domain = "";
        // Only the first '@' splits; the domain keeps the '@' and its characters untouched, e.g.
        // "555-1234@host" gives "5551234@host".
        int at = user.indexOf('@');
        if (at >= 0) {
            domain = user.substring(at);
            user = user.substring(0, at);
        }
        return user.replace(" ", "").replace("(", "").replace(")", "").replace("-", "") + domain;
    }

    public static String formatMillisAsTime(long millis) {
        // Whole hours are taken out first and the rest becomes minutes; seconds and milliseconds
        // are dropped, e.g. 34,230,000 ms gives 9 h and 30 min.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);

        try {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // The padded text, e.g. "09:30", is parsed into a Date on the epoch day in the default
            // time zone so the locale's short time style can render it, e.g. "9:30 AM" in a US
            // locale.
            Date date = fmt.parse(padTwoDigits((int) hours) + ":" + padTwoDigits((int) minutes));
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date.getTime());
        } catch (Exception e) {
            // If parsing or formatting fails, the padded 24-hour form is returned instead.
            return padTwoDigits((int) hours) + ":" + padTwoDigits((int) minutes);
        }
    }

    public static String formatDateTime(long ms) {
        // Medium date plus short time in the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(ms);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        // Compares year and day of year in the default time zone, so two instants on the same
        // local calendar day match even hours apart.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatDate(long ms) {
        // Medium date style of the default locale, with no time part.
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(ms);
    }

    /**
     * Short time style of the default locale, e.g. "9:05 AM" in a US locale.
     */
    public static String formatTime(long ms) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(ms);
    }

    /**
     * Calendar in the default time zone and locale, set to the given instant.
     */
    public static Calendar calendarFromMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Return date in milliseconds
     */
    public static long dateToMillis(int year, int month, int day) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            // Day is zero-padded but month is not; SimpleDateFormat still reads a one-digit month,
            // e.g. (2020, 3, 7) parses "2020.3.07" to local midnight on 7 March 2020.
            return sdf.parse(year + "." + month + "." + padTwoDigits(day)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day);
            return cal.getTime().getTime();
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Below Lollipop the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The window must draw the system bar backgrounds and must not use a translucent
            // status bar, or setStatusBarColor has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // color is a colour resource ID resolved here, not an ARGB value.
            window.setStatusBarColor(activity.getResources().getColor(color));
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // Flag 0 requests no extra package details; only versionCode is read.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package is rethrown unchecked rather than
            // returned as a code.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Get current day of the month
     */
    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get current month
     */
    public static int getMonth() {
        // Calendar.MONTH is 0-based, so 1 is added: January gives 1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * Get current year
     */
    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Get current hour
     */
    public static int getHour() {
        // HOUR_OF_DAY is the 24-hour value, 0 to 23.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Get current minute
     */
    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static String formatHourMinuteAsTime(int hour, int minute) {
        // E.g. (14, 5) becomes 50,700,000 ms and then "2:05 PM" in a US locale.
        return formatMillisAsTime(hoursMinutesToMillis(hour, minute));
    }

    public static String formatYearMonthDay(int year, int monthOfYear, int dayOfMonth) {
        return formatYearMonthDayOptional(year, monthOfYear, dayOfMonth, true);
    }

    public static String formatYearMonthDayOptional(int year, int monthOfYear, int dayOfMonth, boolean showYear) {
        if (showYear) {
            Calendar cal = Calendar.getInstance();
            // monthOfYear is 1-based, so 1 is subtracted for Calendar; the current time of day
            // stays in the calendar, but formatDate prints only the date.
            cal.set(year, monthOfYear - 1, dayOfMonth);
            return formatDate(cal.getTimeInMillis());
        } else {
            // Without the year, the month-and-day form from formatMonthDay is used.
            return formatMonthDay(monthOfYear, dayOfMonth);
        }
    }

    public static String formatMonthDay(int monthOfYear, int dayOfMonth) {
        String month = padTwoDigits(monthOfYear);
        String day = padTwoDigits(dayOfMonth);
        // E.g. (3, 5) gives "03-05"; this string is also returned if parsing fails.
        String dateString = month + "-" + day;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
            Date date = sdf.parse(dateString);
            String dayWord = "";
            // For Japanese or Chinese the day number is followed by the day character, e.g. day 5
            // ends as "5日".
            if(Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage()) || Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage())) {
                dayWord = "日";
            }
            // Full month name, then the day without padding, e.g. "March 5" in English; the parsed
            // year is never printed.
            return new SimpleDateFormat("MMMM "+"d" + dayWord, Locale.getDefault()).format(date.getTime());
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * Returns <code>true</code> if the date 1 is after date 2
     */
    public static boolean isBeforeDateTime(int y1, int m1, int d1, int y2, int m2, int d2) {
        Calendar cal = Calendar.getInstance();
        // The months are 1-based (as AppUtils.getMonth gives them). Time-of-day fields
        // come from the same current instant for both dates, so they cancel out.
        cal.set(y1, m1 - 1, d1);
        long date1 = cal.getTimeInMillis();
        cal.set(y2, m2 - 1, d2);
        long date2 = cal.getTimeInMillis();
        // Strictly greater, so equal dates give false.
        return date1 > date2;
    }

    /**
     * Returns true if <code>time1</code> is after <code>time2</code>
     */
    public static boolean isTimeAfter(int hr1, int min1, int hr2, int min2) {
        // Both times become milliseconds past midnight; equal times such as (9, 30) and (9, 30)
        // give false.
        long time1 = TimeUnit.HOURS.toMillis(hr1) + TimeUnit.MINUTES.toMillis(min1);
        long time2 = TimeUnit.HOURS.toMillis(hr2) + TimeUnit.MINUTES.toMillis(min2);
        return time1 > time2;
    }

    /**
     * Returns the MD5 as a hex string
     */
    public static String md5Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed as that
            // charset's bytes.
            byte[] array = md.digest(s.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits so substring(1,3) keeps two with any
                // leading zero, e.g. byte 0x0A gives "10a" and then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ignored) {}

        // Reached only when the MD5 algorithm is unavailable; callers then get null.
        return null;
    }

    /**
     * Returns true if version 1 is greater than or equal to version 2.
     * @param version1 the new version.
     * @param version2 the old version.
     */
    public static boolean isVersionNewerOrEqual(String version1, String version2) {
        // Both versions are padded so a plain string comparison orders each dotted part by number,
        // e.g. "1.10" against "1.9" compares "        10" with "         9", and "1.10" counts as
        // newer.
        return padVersion(version1).compareTo(padVersion(version2)) >= 0;
    }

    public static String padVersion(String version) {
        // Each dot-separated part is right-aligned in a field of 10 characters; "1.0" pads to 20
        // characters and "1" to 10 with the same prefix, so "1.0" compares as newer.
        return splitAndPad(version, ".", 10);
    }

    public static String splitAndPad(String string, String regex, int lenght) {
        // Pattern.LITERAL treats the separator as plain text, so "." splits on dots rather than
        // matching any character.
        Pattern p = Pattern.compile(regex, Pattern.LITERAL);
        String[] parts = p.split(string);
        StringBuilder result = new StringBuilder();
        for(String part : parts)
            result.append(String.format("%" + lenght + "s", part));
        return result.toString();
    }

    public static String getPackageDeviceKey(Context context) {
        // Package name and the cached device UUID joined by ';'.
        return context.getPackageName() + ";" + DeviceIdentity.getDeviceId3(context);
    }

    /**
     * Builds one UUID for the device, persists it in a private preferences file and caches it in a
     * static field for the process.
     */
    static class DeviceIdentity
    {
        /**
         * volatile so the unlocked null check in getDeviceId3 sees the UUID only once it is fully
         * set.
         */
        protected volatile static UUID deviceUuid;

        private DeviceIdentity() {}

        /**
         * Returns a unique UUID for the current android device.
         * As with all UUIDs, this unique ID is "very highly likely"
         * to be unique across all Android devices, even if there is no phone feature
         * and even if no SIM card is in the phone.
         *
         * @return a UUID that may be used to uniquely identify your device for most purposes.
         */
        public static String getDeviceId3(Context context)
        {
            // Once the UUID is set, later calls skip the lock and the preferences; a thread that
            // waited on the lock reads the id the first thread already committed.
            if (deviceUuid == null) {
                synchronized (DeviceIdentity.class) {
                    final SharedPreferences prefs = context.getSharedPreferences( "device_id.xml", Context.MODE_PRIVATE );
                    // A stored id from an earlier run wins, so the UUID stays the same across
                    // restarts.
                    final String id = prefs.getString( "device_id", null );

                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);

                    } else {

                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            // For any Android ID other than this one fixed value, a name-based
                            // UUID is built from its UTF-8 bytes, so the same Android ID always
                            // yields the same UUID.
                            if (!"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                // For that fixed value the telephony device ID is used instead, or
                                // a random UUID when it is null, which only the stored copy keeps
                                // stable.
                                final String deviceId = ((TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is a charset every Java platform must support, so this branch
                            // is not expected to run.
                            throw new RuntimeException(e);
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString( "device_id", deviceUuid.toString()).commit();
                    }
                }
            }
            // Concatenating with "" gives the UUID's standard string form.
            return deviceUuid + "";
        }
    }

    public static boolean isXiaomi() {
        // Case-insensitive match of Build.MANUFACTURER against one manufacturer name.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Workaround function when UTF-8 character String is not detected with naive URLDecode function
     */
    public static String safeUrlDecode(String target) {
        try {
            // A '%' not followed by two hex digits would make URLDecoder throw, so it is escaped
            // to "%25" and decodes back to a literal '%'.
            target = target.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            // Plus signs are escaped so they survive decoding instead of turning into spaces, e.g.
            // "50%+off" becomes "50%25%2Boff" and decodes to "50%+off".
            target = target.replaceAll("\\+", "%2B");
            target = URLDecoder.decode(target, "utf-8");
        } catch (Exception e) {
            // On any exception, including a null input, target is returned as last reassigned, so
            // it may still hold the added escapes.
            e.printStackTrace();
        }
        return target;
    }

    public static boolean isLightIdleMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            try {
                // Looked up by name at run time; if the method is absent or the call fails, the
                // error is logged and false is returned.
                Method isLightIdleMethod = pm.getClass().getDeclaredMethod("isLightDeviceIdleMode");
                // The reflective call returns Object, which is cast and unboxed to boolean.
                return (Boolean) isLightIdleMethod.invoke(pm);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException iae) {
                Logger2.debug(iae, "Reflection failed for isLightDeviceIdleMode: " + iae.toString());
            }
        }
        return false;
    }

    public static boolean isDeviceIdle(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Below M this returns false without either check; && binds tighter than ||, so it reads
        // (deep idle) or (light idle), and a null PowerManager still lets the light-idle check
        // run.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (pm != null && pm.isDeviceIdleMode() || AppUtils.isLightIdleMode(context));
    }


    public static String stackTraceToString(StackTraceElement[] arr) {
        StringBuilder str = new StringBuilder();
        // Null or empty input gives ""; frames are appended with no separator between them.
        if (arr != null && arr.length > 0) {
            for (StackTraceElement el : arr) {
                str.append(el.toString());
            }
        }

        return str.toString();
    }

    public static void migrateFrsipMobileFolder(final Context context) {
        // Runs only in the mobile flavor; migrateFrsipAcuteFolder below does the same for its
        // flavor, folder and flag.
        if (!AppModule.isMobileFlavor()) return;

        Logger2.debug("trying to migrate frsip mobile folder if it exists");
        Log.d("fearless", "trying to migrate frsip mobile folder if it exists");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This flag is set only after a successful rename, so a failed attempt is tried again on
        // the next call.
        boolean isFirebaseMigrated = prefs.getBoolean(
                "com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_MOBILE_FOLDER", false
        );
        // Legacy folder at the root of external storage; the target folder is named after the app
        // label.
        File oldDirectory = new File(Environment.getExternalStorageDirectory() + "/frSIP Mobile");
        if (!isFirebaseMigrated && oldDirectory.exists()) {
            File newFile = new File(Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppLabel(context));
            if (newFile.exists()) {
                Logger2.debug("Acme Phone already exists. will try to delete first so renaming will be successful.");
                Log.d("fearless", "Acme Phone already exists. will try to delete first so renaming will be successful.");
                // File.delete removes only a file or an empty directory, so a non-empty target
                // stays and the rename may then fail.
                if (newFile.delete()) {
                    Logger2.debug("Acme Phone deleted.");
                    Log.d("fearlees", "Acme Phone deleted.");
                } else {
                    Logger2.debug("Failed to delete new folder.. rename might fail...");
                    Log.e("fearless", "Failed to delete new folder.. rename might fail...");
                }
            }
            // renameTo returns false on failure instead of throwing, so this result decides
            // whether the flag is stored.
            boolean result = oldDirectory.renameTo(newFile);
            if (result) {
                Logger2.debug("Successful in renaming directory");
                Log.d("fearless", "Successful in renaming directory");
                prefs.edit().putBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_MOBILE_FOLDER", true)
                        .apply();
            } else {
                Logger2.warn("oldDirectory cannot be named to Acme Phone");
                Log.e("fearless", "oldDirectory cannot be named to Acme Phone");
            }
        }
    }

    public static void migrateFrsipAcuteFolder(final Context context) {
        // Kept apart from the mobile migration by its own preference flag, so each flavor's move
        // is tracked separately.
        if (!AppModule.isAcuteFlavor()) return;

        Logger2.debug("trying to migrate frsip acute folder if it exists");
        Log.d("fearless", "trying to migrate frsip acute folder if it exists");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirebaseMigrated = prefs.getBoolean(
                "com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_ACUTE_FOLDER", false
        );
        File oldDirectory = new File(Environment.getExternalStorageDirectory() + "/frSIP Acute");
        if (!isFirebaseMigrated && oldDirectory.exists()) {
            File newFile = new File(Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppLabel(context));
            if (newFile.exists()) {
                Logger2.debug("Acme Care already exists. will try to delete first so renaming will be successful.");
                Log.d("fearless", "Acme Care already exists. will try to delete first so renaming will be successful.");
                if (newFile.delete()) {
                    Logger2.debug("Acme Care deleted.");
                    Log.d("fearlees", "Acme Care deleted.");
                } else {
                    Logger2.debug("Failed to delete new folder.. rename might fail...");
                    Log.e("fearless", "Failed to delete new folder.. rename might fail...");
                }
            }
            // The target is named by the app label as well, so the flavor decides which legacy
            // folder is moved there.
            boolean result = oldDirectory.renameTo(newFile);
            if (result) {
                Logger2.debug("Successful in renaming directory");
                Log.d("fearless", "Successful in renaming directory");
                prefs.edit().putBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_ACUTE_FOLDER", true)
                        .apply();
            } else {
                Logger2.warn("oldDirectory cannot be named to Acme Care");
                Log.e("fearless", "oldDirectory cannot be named to Acme Care");
            }
        }
    }

}
