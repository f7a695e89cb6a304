// Stands in for the linphone library (mediastreamer2's Java API): its log, into android.util.Log.
package org.linphone.mediastream;

public final class Log {
	private static final String TAG = "Linphone";

	private Log() {
	}

	private static String join(Object... objects) {
		StringBuilder text = new StringBuilder();
		for (Object o : objects) {
			text.append(o);
		}
		return text.toString();
	}

	public static void d(Object... objects) {
		android.util.Log.d(TAG, join(objects));
	}
}
