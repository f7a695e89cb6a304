// Stands in for the linphone library (mediastreamer2's Java API): Android version and CPU checks.
package org.linphone.mediastream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.os.Build;

import org.linphone.mediastream.video.capture.hwconf.Hacks;

public class Version {
	public static boolean sdkAboveOrEqual(int value) {
		return Build.VERSION.SDK_INT >= value;
	}

	public static boolean sdkStrictlyBelow(int value) {
		return Build.VERSION.SDK_INT < value;
	}

	/** The device's ABIs, preferred first. */
	public static List<String> getCpuAbis() {
		List<String> abis = new ArrayList<>();
		if (Build.SUPPORTED_ABIS != null) {
			abis.addAll(Arrays.asList(Build.SUPPORTED_ABIS));
		}
		return abis;
	}

	/** Every CPU but the ARMv5 ones (armeabi) is fast enough for the codecs. */
	public static boolean hasFastCpu() {
		List<String> abis = getCpuAbis();
		return abis.isEmpty() || !"armeabi".equals(abis.get(0));
	}

	public static boolean isVideoCapable() {
		return !sdkStrictlyBelow(5) && hasFastCpu() && Hacks.hasCamera();
	}
}
