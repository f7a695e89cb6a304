package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.DateUtils;

import com.welsanor.pushtotalk.services.PushToTalkService;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * All values share one preference file. Keys are groupId plus a suffix plus '-' plus the username,
 * so each value is kept per group and per user.
 */
public class MegaboxPrefs {

	/**
	 * Shared preference name
	 */
	private static final String PREF_MEGABOX = "sharedPrefsMegabox";

	/**
	 * Shared preference that stores the unread count for each multicast group.
	 * It is a number.
	 */
	private static final String PREF_MEGABOX_UNREAD_COUNT = ":sharedPrefsMegaboxUnreadCount";

	/**
	 * Shared preference that stores the last voice received date for each group. It is a string
	 * representing the date.
	 */
	private static final String PREF_MEGABOX_LAST_RECEIVED_DATE = ":sharedPrefsMegaboxLastReceivedDate";

	/**
	 * Shared preference that stores the voice status indicator. It is a number from 0 to 2.
	 */
	private static final String PREF_MEGABOX_QUEUE_STATUS = ":sharedPrefsMegaboxQueueStatus";

	/**
	 * Sets the unread count for a multicast group.
	 *
	 * @param context Interface to global information about an application environment.
	 * @param groupId ID of the multicast group for which to set the unread count.
	 * @param unreadCount Unread count value to set.
	 */
	public static void setUnreadCount(Context context, String groupId, int unreadCount) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_MEGABOX,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Example key for group "g1" and user "u1": "g1:sharedPrefsMegaboxUnreadCount-u1".
		String key = buildPrefKey(context, groupId + PREF_MEGABOX_UNREAD_COUNT);
		editor.putInt(key, unreadCount);
		// apply writes asynchronously. An immediate read in this process still sees the new value.
		editor.apply();
	}

	/**
	 * Retrieves the unread count for a multicast group.
	 *
	 * @param context Interface to global information about an application environment.
	 * @param groupId ID of the multicast group for which to retrieve unread count.
	 * @return Unread count for given multicast group.
	 */
	public static int getUnreadCount(Context context, String groupId) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_MEGABOX,
				Context.MODE_PRIVATE);
		String key = buildPrefKey(context, groupId + PREF_MEGABOX_UNREAD_COUNT);
		return preferences.getInt(key, 0);
	}

	/**
	 * Sums only the groups the service currently lists, so counts stored for other groups are
	 * ignored. service must not be null.
	 */
	public static int getTotalUnreadCount(Context context, PushToTalkService service) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_MEGABOX,
				Context.MODE_PRIVATE);
		int unreadCount = 0;

		Map<String, ?> groupMap = service.getGroups();
		for (Map.Entry<String, ?> entry : groupMap.entrySet()) {
			String groupId = entry.getKey();
			String key = buildPrefKey(context, groupId + PREF_MEGABOX_UNREAD_COUNT);
			unreadCount += preferences.getInt(key, 0);
		}

		return unreadCount;
	}

	/**
	 * Sets the last voice received date for a multicast group.
	 *
	 * @param context Interface to global information about an application environment.
	 * @param groupId ID of the multicast group for which to set the last voice received date.
	 * @param dateTime Last voice received date value to set.
	 */
	public static void setLastReceivedDate(Context context, String groupId, String dateTime) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_MEGABOX,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String key = buildPrefKey(context, groupId + PREF_MEGABOX_LAST_RECEIVED_DATE);
		// Expected to be in "yyyy/MM/dd HH:mm" form. Any other text is shown as an empty string
		// when read back.
		editor.putString(key, dateTime);
		editor.apply();
	}

	/**
	 * Retrieves the last received date for a multicast group.
	 *
	 * @param context Interface to global information about an application environment.
	 * @param groupId ID of the multicast group for which to retrieve last voice received date.
	 * @return Last voice received date for given multicast group.
	 */
	public static String getLastReceivedDate(Context context, String groupId) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_MEGABOX,
				Context.MODE_PRIVATE);
		String key = buildPrefKey(context, groupId + PREF_MEGABOX_LAST_RECEIVED_DATE);
		String dateStr = preferences.getString(key, "");

		// Nothing stored yields "" without trying to parse it.
		if (!dateStr.equals("")) {
			return formatRelativeDate(context, dateStr);
		} else {
			return dateStr;
		}
	}

	/**
	 * Sets the voice status icon for a multicast group.
	 *
	 * @param context Interface to global information about an application environment.
	 * @param groupId ID of the multicast group for which to set the voice status icon.
	 * @param status Voice status icon value to set.
	 */
	public static void setQueueStatus(Context context, String groupId, int status) {
		SharedPreferences preferences =
				context.getSharedPreferences(PREF_MEGABOX, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String key = buildPrefKey(context, groupId + PREF_MEGABOX_QUEUE_STATUS);
		editor.putInt(key, status);
		editor.apply();
	}

	/**
	 * Retrieves the voice status indicator value for a multicast group.
	 *
	 * @param context Interface to global information about an application environment.
	 * @param groupId ID of the multicast group for which to retrieve the voice status indicator
	 * value.
	 * @return Voice status indicator value for given multicast group.
	 */
	public static int getQueueStatus(Context context, String groupId) {
		SharedPreferences preferences =
				context.getSharedPreferences(PREF_MEGABOX, Context.MODE_PRIVATE);
		String key = buildPrefKey(context, groupId + PREF_MEGABOX_QUEUE_STATUS);
		return preferences.getInt(key, 0);
	}

	/**
	 * Builds the key to use for the SharedPreference.
	 *
	 * @param context Interface to global information about an application environment.
	 * @param key Name of the shared preference.
	 * @return Key that is appended with the user's username.
	 */
	private static String buildPrefKey(Context context, String key) {
		// Appending the username keeps users on one device from sharing values.
		return key + '-' + ProfileStore.getUsername(context);
	}

	/**
	 * Formats a date and time relative to now.
	 * @param context Interface to global information about an application environment.
	 * @param dateTime Date time in format: "yyyy/MM/dd HH:mm".
	 * @return Formatted date and time, or an empty string if it cannot be parsed.
	 */
	private static String formatRelativeDate(Context context, String dateTime) {
		// A new formatter is created on every call, since SimpleDateFormat instances are not safe
		// to share between threads.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date voiceDate;
		try {
			voiceDate = dateFormat.parse(dateTime);
		} catch (ParseException e) {
			return "";
		}
		if (voiceDate == null) {
			return "";
		}
		// Dates shown to the minute. Within a week the result is relative to now; older dates get
		// an absolute date, each with a time.
		return DateUtils.getRelativeDateTimeString(context, voiceDate.getTime(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
	}

	/** Returns device's own IP address. */
	public static String getLocalIpAddress(Context context) {
		// obtain IP in integer format.
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		// On little-endian devices the bytes are reversed before building the address bytes.
		// Example: an int of 0x0A01A8C0 becomes 0xC0A8010A, which reads as 192.168.1.10.
		int ipAddress = wifiInfo.getIpAddress();

		// obtain the byte array IP equivalent of the integer.
		byte[] ipBytes = BigInteger.valueOf(
				(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) ?
						Integer.reverseBytes(ipAddress) : ipAddress).toByteArray();
		// in case of error, the IP will be null.
		String rval = null;
		try {
			rval = InetAddress.getByAddress(ipBytes).getHostAddress();
		} catch (UnknownHostException e) {
			Logger.log(e, "Unable to get host address.");
		}

		// Null when InetAddress rejects the byte array.
		return rval;
	}

}
