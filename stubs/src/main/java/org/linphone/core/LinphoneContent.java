// Stands in for the linphone library (LinphoneCore 3.x Java API): the body of a SIP message
// (e.g. the message-summary of a NOTIFY).
package org.linphone.core;

import java.nio.charset.StandardCharsets;

public class LinphoneContent {
	final String type;
	final String subtype;
	final byte[] data;

	LinphoneContent(String type, String subtype, byte[] data) {
		this.type = type;
		this.subtype = subtype;
		this.data = data == null ? new byte[0] : data;
	}

	public String getDataAsString() {
		return new String(data, StandardCharsets.UTF_8);
	}
}
