// Stands in for the linphone library (LinphoneCore 3.x Java API): RTP statistics of a call.
// Media is a plain stand-in here (no audio or video is sent or received), so every figure is 0.
package org.linphone.core;

public class LinphoneCallStats {
	LinphoneCallStats() {
	}

	public float getUploadBandwidth() {
		return 0f;
	}

	public float getDownloadBandwidth() {
		return 0f;
	}

	public float getSenderLossRate() {
		return 0f;
	}

	public float getReceiverLossRate() {
		return 0f;
	}

	public float getSenderInterarrivalJitter() {
		return 0f;
	}

	public float getReceiverInterarrivalJitter() {
		return 0f;
	}
}
