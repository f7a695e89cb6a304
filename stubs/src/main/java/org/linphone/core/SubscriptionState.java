// Stands in for the linphone library (LinphoneCore 3.x Java API): states of a SUBSCRIBE dialog
// (the library's own spelling of OutoingProgress is kept).
package org.linphone.core;

public enum SubscriptionState {
	None, OutoingProgress, IncomingReceived, Active, Terminated, Error
}
