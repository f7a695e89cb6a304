// Stands in for the linphone library (LinphoneCore 3.x Java API): the friend list type named by
// the listener; this core keeps friends in one plain list and never reports list changes.
package org.linphone.core;

public class LinphoneFriendList {
	private LinphoneFriendList() {
	}
}
