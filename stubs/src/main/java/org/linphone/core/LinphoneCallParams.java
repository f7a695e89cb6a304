// Stands in for the linphone library (LinphoneCore 3.x Java API): the parameters of a call (video,
// bandwidth, custom SIP headers); remote ones read the headers of the remote party's message.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.sip.message.Message;

public class LinphoneCallParams {
	boolean videoEnabled;
	boolean lowBandwidth;
	int audioBandwidth;
	/** The audio codec negotiated (current parameters of a call), else null. */
	PayloadType usedAudioCodec;
	final Map<String, String> customHeaders = new LinkedHashMap<>();
	/** The received message the remote parameters come from, or null for local parameters. */
	Message source;

	LinphoneCallParams(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	LinphoneCallParams copy() {
		LinphoneCallParams copy = new LinphoneCallParams(videoEnabled);
		copy.lowBandwidth = lowBandwidth;
		copy.audioBandwidth = audioBandwidth;
		copy.usedAudioCodec = usedAudioCodec;
		copy.customHeaders.putAll(customHeaders);
		copy.source = source;
		return copy;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public void addCustomHeader(String name, String value) {
		customHeaders.put(name, value);
	}

	public String getCustomHeader(String name) {
		for (Map.Entry<String, String> header : customHeaders.entrySet()) {
			if (header.getKey().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return source == null ? null : SipEngine.headerValue(source, name);
	}

	public PayloadType getUsedAudioCodec() {
		return usedAudioCodec;
	}

	public boolean isLowBandwidthEnabled() {
		return lowBandwidth;
	}

	public void enableLowBandwidth(boolean enable) {
		lowBandwidth = enable;
	}

	public void setAudioBandwidth(int value) {
		audioBandwidth = value;
	}
}
