// Stands in for the linphone library (LinphoneCore 3.x Java API): the core's callbacks, all called
// from LinphoneCore.iterate() on the thread that drives it.
package org.linphone.core;

import java.nio.ByteBuffer;

import org.linphone.core.LinphoneCore.EcCalibratorStatus;
import org.linphone.core.LinphoneCore.GlobalState;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCore.RemoteProvisioningState;

public interface LinphoneCoreListener {
	void authInfoRequested(LinphoneCore lc, String realm, String username, String domain);

	void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method);

	void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);

	void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url);

	void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf);

	void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);

	void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);

	void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State new_call_state);

	void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info);

	void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state);

	void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state);

	void show(LinphoneCore lc);

	void displayStatus(LinphoneCore lc, String message);

	void displayMessage(LinphoneCore lc, String message);

	void displayWarning(LinphoneCore lc, String message);

	void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress);

	void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);

	int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);

	void globalState(LinphoneCore lc, GlobalState state, String message);

	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, RegistrationState cstate, String smessage);

	void configuringStatus(LinphoneCore lc, RemoteProvisioningState state, String message);

	void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);

	void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);

	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

	void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);

	void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content);

	void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr);

	void ecCalibrationStatus(LinphoneCore lc, EcCalibratorStatus status, int delay_ms, Object data);

	void uploadProgressIndication(LinphoneCore lc, int offset, int total);

	void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info);

	void friendListCreated(LinphoneCore lc, LinphoneFriendList list);

	void friendListRemoved(LinphoneCore lc, LinphoneFriendList list);

	void networkReachableChanged(LinphoneCore lc, boolean enable);
}
