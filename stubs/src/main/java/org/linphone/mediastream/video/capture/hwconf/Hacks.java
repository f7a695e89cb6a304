// Stands in for the linphone library (mediastreamer2's Java API): device quirks.
package org.linphone.mediastream.video.capture.hwconf;

import android.os.Build;

public final class Hacks {
	private Hacks() {
	}

	@SuppressWarnings("deprecation")
	public static boolean hasCamera() {
		return android.hardware.Camera.getNumberOfCameras() > 0;
	}

	/** Only the first Galaxy S phones and Tab, before Android 2.3, needed volume set in software. */
	public static boolean needSoftvolume() {
		boolean galaxySOrTab = Build.DEVICE.startsWith("GT-I9000") || Build.DEVICE.startsWith("GT-P1000")
				|| Build.DEVICE.startsWith("SC-02B") || Build.DEVICE.startsWith("SGH-T959");
		return galaxySOrTab && Build.VERSION.SDK_INT < 9;
	}
}
