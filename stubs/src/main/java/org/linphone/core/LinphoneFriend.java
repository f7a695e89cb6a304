// Stands in for the linphone library (LinphoneCore 3.x Java API): a presence buddy. This core
// keeps the friends it is given but does no presence (no SUBSCRIBE for presence is sent).
package org.linphone.core;

public class LinphoneFriend {
	boolean subscribesEnabled;

	LinphoneFriend() {
	}

	public void enableSubscribes(boolean enable) {
		subscribesEnabled = enable;
	}
}
