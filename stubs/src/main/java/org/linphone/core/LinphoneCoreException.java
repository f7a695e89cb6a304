// Stands in for the linphone library (LinphoneCore 3.x Java API): the checked error of the core.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException() {
		super();
	}

	public LinphoneCoreException(String detailMessage) {
		super(detailMessage);
	}

	public LinphoneCoreException(String detailMessage, Throwable e) {
		super(detailMessage, e);
	}
}
