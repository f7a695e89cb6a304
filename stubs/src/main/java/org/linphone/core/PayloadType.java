// Stands in for the linphone library (LinphoneCore 3.x Java API): a codec of the core's list.
// Media is a plain stand-in: codecs are only named in SDP, nothing is encoded or decoded.
package org.linphone.core;

public class PayloadType {
	final String mime;
	final int rate;
	final boolean video;
	int number;
	boolean enabled;
	String recvFmtp;

	PayloadType(String mime, int rate, int number, boolean video, boolean enabled) {
		this.mime = mime;
		this.rate = rate;
		this.number = number;
		this.video = video;
		this.enabled = enabled;
	}

	public String getMime() {
		return mime;
	}

	public void setRecvFmtp(String fmtp) {
		recvFmtp = fmtp;
	}

	@Override
	public String toString() {
		return mime + "/" + rate + " (" + number + (enabled ? ", enabled)" : ")");
	}
}
