// Stands in for the linphone library (LinphoneCore 3.x Java API): a SIP INFO received in a call
// (other than DTMF), handed to LinphoneCoreListener.infoReceived.
package org.linphone.core;

public class LinphoneInfoMessage {
	final String contentType;
	final String content;

	LinphoneInfoMessage(String contentType, String content) {
		this.contentType = contentType;
		this.content = content;
	}

	@Override
	public String toString() {
		return "INFO " + contentType + " [" + content + "]";
	}
}
