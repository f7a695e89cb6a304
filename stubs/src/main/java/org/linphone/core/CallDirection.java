// Stands in for the linphone library (LinphoneCore 3.x Java API): direction of a call.
package org.linphone.core;

public enum CallDirection {
	Outgoing, Incoming
}
