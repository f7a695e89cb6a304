// Stands in for the linphone library (LinphoneCore 3.x Java API): the chat room type named by the
// listener; this core carries no SIP chat (the app chats over XMPP), so none is ever created.
package org.linphone.core;

public class LinphoneChatRoom {
	private LinphoneChatRoom() {
	}
}
