// Stands in for the linphone library (LinphoneCore 3.x Java API): states of a PUBLISH (this core
// publishes nothing, so no state is ever reported).
package org.linphone.core;

public enum PublishState {
	None, Progress, Ok, Error, Expiring, Cleared
}
