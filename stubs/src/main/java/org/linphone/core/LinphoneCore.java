// Stands in for the linphone library (LinphoneCore 3.x Java API): a small SIP user agent on jain-sip.
// Media is a plain stand-in: audio and video are only negotiated in SDP, no device is used.
package org.linphone.core;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.TimeoutEvent;
import javax.sip.header.EventHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * SIP over TCP and TLS (no UDP): accounts and registration, calls, transfer, subscriptions, DTMF.
 * No RTP flows; speaker, microphone, ringtones, video windows and codecs are settings kept here.
 * Listeners are called from iterate() only, in the order things happened.
 */
public class LinphoneCore {
	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	public enum GlobalState {
		GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown
	}

	public enum MediaEncryption {
		None, SRTP
	}

	/** This core does no NAT traversal (no STUN, ICE or UPnP). */
	public enum FirewallPolicy {
		NoFirewall
	}

	/** This core has no echo canceller to calibrate: no status is ever reported. */
	public enum EcCalibratorStatus {
		InProgress, Done, Failed, DoneNoEcho
	}

	/** This core does no remote provisioning: no status is ever reported. */
	public enum RemoteProvisioningState {
		ConfiguringSuccessful, ConfiguringFailed, ConfiguringSkipped
	}

	public enum AuthMethod {
		HttpDigest, Tls
	}

	/** This core uploads no logs: no state is ever reported. */
	public enum LogCollectionUploadState {
		LogCollectionUploadStateInProgress, LogCollectionUploadStateDelivered, LogCollectionUploadStateNotDelivered
	}

	/** SIP ports per transport: 0 = off, -1 = a random port. UDP is not carried by this core. */
	public static class Transports {
		public int udp;
		public int tcp;
		public int tls;

		public Transports() {
		}

		public Transports(Transports other) {
			udp = other.udp;
			tcp = other.tcp;
			tls = other.tls;
		}

		@Override
		public String toString() {
			return "udp[" + udp + "] tcp[" + tcp + "] tls[" + tls + "]";
		}
	}

	private static final Random RANDOM = new SecureRandom();

	private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
	final SipEngine engine = new SipEngine(this);
	private final LpConfig config = new LpConfig();
	private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
	private final AtomicBoolean iterating = new AtomicBoolean();
	private boolean destroyed;

	// accounts
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
	private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
	/** Accounts taken out while their unregistration runs. */
	private final List<LinphoneProxyConfig> removedProxies = new ArrayList<>();
	private LinphoneProxyConfig defaultProxy;
	private String primaryDisplayName;
	private String primaryUserName = "linphone";
	private final List<LinphoneFriend> friends = new ArrayList<>();

	// network
	private Transports transports = new Transports();
	private boolean networkReachable = true;
	String userAgent = "Linphone/3.x";
	boolean verifyServerCertificates = true;
	boolean verifyServerCn = true;
	String rootCa;
	MediaEncryption mediaEncryption = MediaEncryption.None;
	final String srtpKey;
	private boolean ipv6;
	private String stunServer;
	private FirewallPolicy firewallPolicy = FirewallPolicy.NoFirewall;
	private String zrtpSecretsCache;

	// calls
	private final List<LinphoneCall> calls = new ArrayList<>();
	final List<LinphoneEvent> events = new ArrayList<>();
	private LinphoneCall currentCall;
	private boolean inConference;
	private int maxCalls = 5;
	private int incomingTimeout = 30;
	private int missedCalls;
	private boolean useRfc2833 = true;
	private boolean useSipInfo;

	// media settings (plain stand-in: nothing is played, captured or shown)
	final PayloadType[] audioCodecs = {
			new PayloadType("speex", 16000, 111, false, true),
			new PayloadType("speex", 8000, 110, false, true),
			new PayloadType("speex", 32000, 112, false, false),
			new PayloadType("PCMU", 8000, 0, false, true),
			new PayloadType("PCMA", 8000, 8, false, true),
			new PayloadType("GSM", 8000, 3, false, false),
			new PayloadType("G722", 8000, 9, false, false),
			new PayloadType("iLBC", 8000, 113, false, false)};
	final PayloadType[] videoCodecs = {
			new PayloadType("VP8", 90000, 103, true, true),
			new PayloadType("H264", 90000, 102, true, false)};
	private int audioPortMin = 7078;
	private int audioPortMax = 7078;
	private int videoPortMin = 9078;
	private int videoPortMax = 9078;
	private boolean videoCapture = true;
	private boolean videoDisplay = true;
	boolean videoInitiate;
	boolean videoAccept = true;
	private int videoDevice;
	private Object videoWindow;
	private Object previewWindow;
	private int deviceRotation;
	private String staticPicture;
	private float preferredFramerate;
	private VideoSize preferredVideoSize = VideoSize.VIDEO_SIZE_CIF;
	int uploadBandwidth;
	private int downloadBandwidth;
	private boolean speakerEnabled;
	private boolean micMuted;
	private float playbackGain;
	private boolean echoCancellation = true;
	private String ring;
	private String ringback;
	private String playFile;
	private char playingDtmf;
	private int cpuCount = 1;
	private Object context;

	LinphoneCore(LinphoneCoreListener listener) {
		listeners.add(listener);
		transports.tcp = -1;
		byte[] key = new byte[30];
		RANDOM.nextBytes(key);
		srtpKey = Base64.getEncoder().encodeToString(key);
		notifyListeners(l -> l.globalState(this, GlobalState.GlobalStartup, "Starting up"));
		notifyListeners(l -> l.globalState(this, GlobalState.GlobalOn, "Ready"));
	}

	// ================================================================ driving the core

	/** Handles what the network brought and the timers, then calls the listeners. */
	public void iterate() {
		if (!iterating.compareAndSet(false, true)) {
			return;
		}
		try {
			synchronized (this) {
				if (destroyed) {
					return;
				}
				EventObject event;
				while ((event = engine.poll()) != null) {
					try {
						handle(event);
					} catch (RuntimeException e) {
						log(LinphoneLogHandler.Error, "cannot handle " + event, e);
					}
				}
				runTimers(System.currentTimeMillis());
			}
			Runnable callback;
			while ((callback = nextCallback()) != null) {
				try {
					callback.run();
				} catch (RuntimeException e) {
					log(LinphoneLogHandler.Error, "a listener failed", e);
				}
			}
		} finally {
			iterating.set(false);
		}
	}

	private synchronized Runnable nextCallback() {
		return destroyed ? null : pending.poll();
	}

	/** Queues a call of every listener for iterate(). */
	void notifyListeners(Consumer<LinphoneCoreListener> callback) {
		post(() -> {
			for (LinphoneCoreListener listener : listeners) {
				callback.accept(listener);
			}
		});
	}

	/** Queues an action for iterate(), after the listener calls queued so far. */
	synchronized void post(Runnable action) {
		pending.add(action);
	}

	public void removeListener(LinphoneCoreListener listener) {
		listeners.remove(listener);
	}

	void log(int level, String message, Throwable e) {
		LinphoneCoreFactory.log(level, message, e);
	}

	private void runTimers(long now) {
		if (networkReachable) {
			for (LinphoneProxyConfig proxy : new ArrayList<>(proxies)) {
				proxy.onTimer(now);
			}
			for (LinphoneProxyConfig proxy : new ArrayList<>(removedProxies)) {
				proxy.onTimer(now);
			}
		}
		for (LinphoneEvent event : new ArrayList<>(events)) {
			event.onTimer(now);
		}
		for (LinphoneCall call : new ArrayList<>(calls)) {
			if (call.state == LinphoneCall.State.IncomingReceived && now - call.log.startTime > incomingTimeout * 1000L) {
				call.notAnswered();
			}
		}
	}

	private void handle(EventObject event) {
		if (event instanceof RequestEvent) {
			handleRequest((RequestEvent) event);
		} else if (event instanceof ResponseEvent) {
			ClientTransaction transaction = ((ResponseEvent) event).getClientTransaction();
			// without a transaction: a retransmitted 2xx, which jain-sip acknowledges itself
			if (transaction != null && transaction.getApplicationData() instanceof SipEngine.Owner) {
				((SipEngine.Owner) transaction.getApplicationData()).onResponse(((ResponseEvent) event).getResponse(), transaction);
			}
		} else if (event instanceof SipEngine.ConnectionClosed) {
			for (LinphoneProxyConfig proxy : proxies) {
				proxy.onConnectionClosed((SipEngine.ConnectionClosed) event);
			}
		} else if (event instanceof TimeoutEvent) {
			TimeoutEvent timeout = (TimeoutEvent) event;
			ClientTransaction transaction = timeout.getClientTransaction();
			if (!timeout.isServerTransaction() && transaction != null
					&& transaction.getApplicationData() instanceof SipEngine.Owner) {
				try {
					Response timedOut = SipEngine.messages().createResponse(Response.REQUEST_TIMEOUT, transaction.getRequest());
					((SipEngine.Owner) transaction.getApplicationData()).onResponse(timedOut, transaction);
				} catch (java.text.ParseException e) {
					log(LinphoneLogHandler.Error, "cannot report a timeout", e);
				}
			}
		}
	}

	private void handleRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		Dialog dialog = event.getDialog();
		Object owner = dialog != null ? dialog.getApplicationData() : null;
		LinphoneCall call = owner instanceof LinphoneCall ? (LinphoneCall) owner : null;
		if (Request.ACK.equals(method)) {
			if (call != null) {
				call.onAck(request);
			}
			return;
		}
		ServerTransaction transaction = engine.serverTransaction(event);
		if (transaction == null) {
			return;
		}
		switch (method) {
			case Request.INVITE:
				if (call != null) {
					call.onReinvite(transaction);
				} else {
					incomingCall(transaction);
				}
				break;
			case Request.CANCEL:
				cancelIncomingCall(transaction);
				break;
			case Request.BYE:
				if (call != null) {
					call.onBye(transaction);
				} else {
					engine.respond(transaction, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
				}
				break;
			case Request.REFER:
				if (call != null) {
					call.onRefer(transaction);
				} else {
					engine.respond(transaction, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
				}
				break;
			case Request.INFO:
				if (call != null) {
					call.onInfo(transaction);
				} else {
					engine.respond(transaction, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
				}
				break;
			case Request.NOTIFY:
				EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
				if (call != null && eventHeader != null && "refer".equalsIgnoreCase(eventHeader.getEventType())) {
					call.onReferNotify(transaction);
				} else {
					LinphoneEvent.onNotify(this, owner instanceof LinphoneEvent ? (LinphoneEvent) owner : null, transaction);
				}
				break;
			case Request.SUBSCRIBE:
				if (owner instanceof LinphoneEvent) {
					((LinphoneEvent) owner).onSubscribe(transaction);
				} else {
					LinphoneEvent.incoming(this, transaction);
				}
				break;
			case Request.OPTIONS:
				engine.respond(transaction, Response.OK);
				break;
			default:
				engine.respond(transaction, Response.NOT_IMPLEMENTED);
		}
	}

	private void incomingCall(ServerTransaction transaction) {
		if (calls.size() >= maxCalls || !networkReachable) {
			engine.respond(transaction, Response.BUSY_HERE);
			return;
		}
		LinphoneCall call = new LinphoneCall(this, transaction);
		calls.add(call);
		call.ring();
	}

	private void cancelIncomingCall(ServerTransaction cancel) {
		String callId = SipEngine.callId(cancel.getRequest());
		for (LinphoneCall call : calls) {
			if (call.direction == CallDirection.Incoming && callId.equals(call.log.callId)) {
				engine.respond(cancel, Response.OK);
				call.onCancel();
				return;
			}
		}
		engine.respond(cancel, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
	}

	/** Starts the SIP stack (if not yet) on the interface that reaches host. */
	void ensureStarted(String host) throws SipException {
		if (!networkReachable) {
			throw new SipException("Network unreachable");
		}
		engine.start(host, transports);
	}

	// ================================================================ calls

	/** Called by a call that has ended: it leaves the list; a missed one is counted. */
	void callTerminated(LinphoneCall call) {
		calls.remove(call);
		if (currentCall == call) {
			currentCall = null;
		}
		if (call.log.status == LinphoneCallLog.CallStatus.Missed) {
			missedCalls++;
		}
		if (inConference && conferenceCalls() == 0) {
			inConference = false;
		}
	}

	/** A new call takes the line: the call running so far is put on hold, as the library does. */
	void preemptCurrentCall(LinphoneCall newCall) {
		if (currentCall != null && currentCall != newCall && currentCall.state == LinphoneCall.State.StreamsRunning
				&& !currentCall.inConference) {
			currentCall.pause();
		}
		currentCall = newCall;
	}

	void setCurrentCall(LinphoneCall call) {
		currentCall = call;
	}

	/** The call of a dialog (for a Replaces header). */
	LinphoneCall findCall(String callId, String localTag, String remoteTag) {
		for (LinphoneCall call : calls) {
			Dialog dialog = call.dialog;
			if (dialog != null && callId.equals(dialog.getCallId().getCallId()) && localTag.equals(dialog.getLocalTag())
					&& remoteTag.equals(dialog.getRemoteTag())) {
				return call;
			}
		}
		return null;
	}

	public synchronized LinphoneCall getCurrentCall() {
		return currentCall;
	}

	public synchronized LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	public synchronized int getCallsNb() {
		return calls.size();
	}

	public synchronized boolean isIncall() {
		return currentCall != null || inConference;
	}

	/** Parameters for a new call (call == null), or a copy of the call's current ones. */
	public synchronized LinphoneCallParams createCallParams(LinphoneCall call) {
		if (call != null) {
			LinphoneCallParams params = call.localParams.copy();
			params.customHeaders.clear();
			params.source = null;
			return params;
		}
		return new LinphoneCallParams(isVideoEnabled() && videoInitiate);
	}

	public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params)
			throws LinphoneCoreException {
		if (!networkReachable) {
			throw new LinphoneCoreException("Network unreachable");
		}
		if (calls.size() >= maxCalls) {
			throw new LinphoneCoreException("Too many calls (" + calls.size() + ")");
		}
		LinphoneCall call = newCall(to.copy(), params != null ? params.copy() : createCallParams(null));
		call.invite();
		return call;
	}

	/** A new outgoing call through the account of to's domain (else the default one); it takes the line. */
	LinphoneCall newCall(LinphoneAddress to, LinphoneCallParams params) {
		LinphoneProxyConfig proxy = defaultProxy;
		for (LinphoneProxyConfig candidate : proxies) {
			if (candidate.getDomain().equalsIgnoreCase(to.getDomain())) {
				proxy = candidate;
			}
		}
		LinphoneAddress from = proxy != null ? proxy.identity.copy() : LinphoneAddress.create(primaryUserName,
				engine.isStarted() ? engine.localIp() : "127.0.0.1", primaryDisplayName);
		LinphoneCall call = new LinphoneCall(this, proxy, from, to, params);
		preemptCurrentCall(call);
		calls.add(call);
		return call;
	}

	/** A number or user name becomes a SIP address of the default account's domain. */
	public synchronized LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
		LinphoneAddress address;
		if (defaultProxy != null) {
			address = defaultProxy.normalizeSipUri(destination);
		} else if (destination != null && destination.contains("@")) {
			address = LinphoneAddress.parse(destination.startsWith("sip") ? destination : "sip:" + destination);
		} else {
			address = null;
		}
		if (address == null) {
			throw new LinphoneCoreException("Cannot interpret [" + destination + "]");
		}
		return address;
	}

	public synchronized void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		acceptCallWithParams(call, null);
	}

	public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params)
			throws LinphoneCoreException {
		if (call == null) {
			throw new LinphoneCoreException("No call to accept");
		}
		call.accept(params);
	}

	public synchronized void terminateCall(LinphoneCall call) {
		if (call != null) {
			call.terminate();
		}
	}

	public synchronized void terminateAllCalls() {
		for (LinphoneCall call : new ArrayList<>(calls)) {
			call.terminate();
		}
	}

	public synchronized boolean pauseCall(LinphoneCall call) {
		return call != null && call.pause();
	}

	public synchronized boolean resumeCall(LinphoneCall call) {
		if (call == null || call.state != LinphoneCall.State.Paused) {
			return false;
		}
		preemptCurrentCall(call);
		return call.resume();
	}

	public synchronized int updateCall(LinphoneCall call, LinphoneCallParams params) {
		return call != null && call.update(params) ? 0 : -1;
	}

	/** Called from the CallUpdatedByRemote callback: the update waits for updateCall(). */
	public synchronized void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException {
		if (call == null || call.state != LinphoneCall.State.CallUpdatedByRemote) {
			throw new LinphoneCoreException("No update by the remote party to defer");
		}
		call.updateDeferred = true;
	}

	/** Blind transfer: a REFER to the call's remote party; progress comes to transferState. */
	public synchronized void transferCall(LinphoneCall call, String referTo) {
		try {
			call.transfer(interpretUrl(referTo), null);
		} catch (LinphoneCoreException e) {
			log(LinphoneLogHandler.Error, "cannot transfer to " + referTo, e);
		}
	}

	/** Attended transfer: the remote party of call is asked to call destination's, replacing that call. */
	public synchronized void transferCallToAnother(LinphoneCall call, LinphoneCall destination) {
		try {
			call.transfer(destination.remoteAddress, destination);
		} catch (LinphoneCoreException e) {
			log(LinphoneLogHandler.Error, "cannot transfer to " + destination.remoteAddress, e);
		}
	}

	/** Seconds an incoming call may ring before it is refused and counted as missed. */
	public synchronized void setIncomingTimeout(int timeout) {
		incomingTimeout = timeout;
	}

	public synchronized void setMaxCalls(int max) {
		maxCalls = max;
	}

	public synchronized int getMissedCallsCount() {
		return missedCalls;
	}

	public synchronized void resetMissedCallsCount() {
		missedCalls = 0;
	}

	// ================================================================ conference (kept here, no mixing)

	public synchronized int addToConference(LinphoneCall call) {
		if (call == null || call.inConference) {
			return -1;
		}
		call.inConference = true;
		inConference = true;
		if (currentCall == call) {
			currentCall = null;
		}
		if (call.state == LinphoneCall.State.Paused) {
			call.resume();
		}
		return 0;
	}

	public synchronized void removeFromConference(LinphoneCall call) {
		if (call != null && call.inConference) {
			call.inConference = false;
			call.pause();
			if (conferenceCalls() == 0) {
				inConference = false;
			}
		}
	}

	public synchronized boolean enterConference() {
		if (conferenceCalls() == 0) {
			return false;
		}
		if (currentCall != null && !currentCall.inConference) {
			currentCall.pause();
			currentCall = null;
		}
		inConference = true;
		return true;
	}

	public synchronized void leaveConference() {
		inConference = false;
	}

	public synchronized boolean isInConference() {
		return inConference;
	}

	/** Participants, the local one included while it is in; 0 without a conference. */
	public synchronized int getConferenceSize() {
		int count = conferenceCalls();
		return count == 0 ? 0 : count + (inConference ? 1 : 0);
	}

	private int conferenceCalls() {
		int count = 0;
		for (LinphoneCall call : calls) {
			if (call.inConference) {
				count++;
			}
		}
		return count;
	}

	public synchronized void terminateConference() {
		for (LinphoneCall call : new ArrayList<>(calls)) {
			if (call.inConference) {
				call.terminate();
			}
		}
		inConference = false;
	}

	// ================================================================ accounts

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public synchronized void clearAuthInfos() {
		authInfos.clear();
	}

	/** The credentials for a challenge: same user and realm (or none given), else the first of that user. */
	synchronized LinphoneAuthInfo findAuthInfo(String realm, String user) {
		LinphoneAuthInfo found = null;
		for (LinphoneAuthInfo info : authInfos) {
			boolean sameUser = user == null || user.equals(info.username);
			if (sameUser && (info.realm == null || info.realm.equals(realm))) {
				return info;
			}
			if (sameUser && found == null) {
				found = info;
			}
		}
		return found;
	}

	public synchronized LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route,
			boolean enableRegister) throws LinphoneCoreException {
		return new LinphoneProxyConfig(this, identity, proxy, route, enableRegister);
	}

	/** The account registers on the next iterate() if registration is on. */
	public synchronized void addProxyConfig(LinphoneProxyConfig proxy) throws LinphoneCoreException {
		if (proxy == null || proxy.core != this) {
			throw new LinphoneCoreException("Not an account of this core");
		}
		if (!proxies.contains(proxy)) {
			proxies.add(proxy);
			proxy.done();
		}
	}

	/** Removes every account; the registered ones unregister (REGISTER with Expires: 0). */
	public synchronized void clearProxyConfigs() {
		for (LinphoneProxyConfig proxy : proxies) {
			if (proxy.removed()) {
				removedProxies.add(proxy);
			}
		}
		proxies.clear();
		defaultProxy = null;
	}

	void proxyGone(LinphoneProxyConfig proxy) {
		removedProxies.remove(proxy);
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig proxy) {
		defaultProxy = proxy;
	}

	public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	public synchronized LinphoneProxyConfig[] getProxyConfigList() {
		return proxies.toArray(new LinphoneProxyConfig[0]);
	}

	/** Registers every account again now. */
	public synchronized void refreshRegisters() {
		for (LinphoneProxyConfig proxy : proxies) {
			proxy.refreshNow();
		}
	}

	/** The identity used without an account. */
	public synchronized void setPrimaryContact(String displayName, String username) {
		primaryDisplayName = displayName;
		if (username != null && !username.isEmpty()) {
			primaryUserName = username;
		}
	}

	/** Whether uri names one of this core's accounts. */
	public synchronized boolean isMyself(String uri) {
		try {
			LinphoneAddress address = LinphoneAddress.parse(uri);
			for (LinphoneProxyConfig proxy : proxies) {
				if (address.getDomain().equalsIgnoreCase(proxy.getDomain()) && address.getUserName() != null
						&& address.getUserName().equals(proxy.identity.getUserName())) {
					return true;
				}
			}
		} catch (LinphoneCoreException e) {
			// not a SIP address, so none of this core's
		}
		return false;
	}

	void registrationState(LinphoneProxyConfig proxy, RegistrationState state, String message) {
		notifyListeners(l -> l.registrationState(this, proxy, state, message));
		notifyListeners(l -> l.displayStatus(this, message));
	}

	/** Presence is not carried by this core: friends are kept, nothing is subscribed. */
	public synchronized void addFriend(LinphoneFriend friend) throws LinphoneCoreException {
		if (friend == null) {
			throw new LinphoneCoreException("No friend to add");
		}
		friends.add(friend);
	}

	// ================================================================ subscriptions

	public synchronized LinphoneEvent subscribe(LinphoneAddress resource, String event, int expires, LinphoneContent content) {
		LinphoneEvent subscription = new LinphoneEvent(this, event, resource.copy(), expires, content);
		events.add(subscription);
		subscription.send();
		return subscription;
	}

	// ================================================================ network

	/** Down: registrations are dropped; up again: every account registers again. */
	public synchronized void setNetworkReachable(boolean reachable) {
		if (reachable == networkReachable) {
			return;
		}
		networkReachable = reachable;
		for (LinphoneProxyConfig proxy : proxies) {
			if (reachable) {
				proxy.refreshNow();
			} else {
				proxy.networkDown();
			}
		}
		notifyListeners(l -> l.networkReachableChanged(this, reachable));
	}

	public synchronized boolean isNetworkReachable() {
		return networkReachable;
	}

	/** Used when the SIP stack starts; a change restarts a running stack without calls and accounts register again. */
	public synchronized void setSignalingTransportPorts(Transports transports) {
		if (transports.udp == this.transports.udp && transports.tcp == this.transports.tcp
				&& transports.tls == this.transports.tls) {
			return;
		}
		this.transports = new Transports(transports);
		if (engine.isStarted() && calls.isEmpty()) {
			engine.stop();
			for (LinphoneProxyConfig proxy : proxies) {
				proxy.transportLost();
			}
		}
	}

	public synchronized Transports getSignalingTransportPorts() {
		return new Transports(transports);
	}

	public synchronized void setAudioPortRange(int minPort, int maxPort) {
		audioPortMin = minPort;
		audioPortMax = maxPort;
	}

	public synchronized void setVideoPortRange(int minPort, int maxPort) {
		videoPortMin = minPort;
		videoPortMax = maxPort;
	}

	/** An even port of the range, for the SDP of a call. */
	int pickPort(boolean video) {
		int min = video ? videoPortMin : audioPortMin;
		int max = Math.max(min, video ? videoPortMax : audioPortMax);
		return (min + RANDOM.nextInt(max - min + 1)) & ~1;
	}

	/** Kept; this core listens on IPv4. */
	public synchronized void enableIpv6(boolean enable) {
		ipv6 = enable;
	}

	/** Kept; this core does no NAT traversal. */
	public synchronized void setStunServer(String stunServer) {
		this.stunServer = stunServer;
	}

	public synchronized void setFirewallPolicy(FirewallPolicy policy) {
		firewallPolicy = policy;
	}

	/** SRTP is offered in SDP (RTP/SAVP with a key); no media flows either way. */
	public synchronized void setMediaEncryption(MediaEncryption menc) {
		mediaEncryption = menc;
	}

	public synchronized void setVerifyServerCertificates(boolean enable) {
		verifyServerCertificates = enable;
	}

	public synchronized void setVerifyServerCN(boolean enable) {
		verifyServerCn = enable;
	}

	/** A PEM file of the CAs that TLS servers are checked against. */
	public synchronized void setRootCA(String path) {
		rootCa = path;
	}

	/** Kept; ZRTP is not carried by this core. */
	public synchronized void setZrtpSecretsCache(String file) {
		zrtpSecretsCache = file;
	}

	/** This core is built without the tunnel, like the library built without it. */
	public boolean isTunnelAvailable() {
		return false;
	}

	/** No tunnel in this core (isTunnelAvailable() is false): nothing to enable. */
	public void tunnelEnable(boolean enable) {
		log(LinphoneLogHandler.Warning, "no tunnel in this core", null);
	}

	/** No tunnel in this core (isTunnelAvailable() is false): nothing to detect. */
	public void tunnelAutoDetect() {
		log(LinphoneLogHandler.Warning, "no tunnel in this core", null);
	}

	/** No tunnel in this core (isTunnelAvailable() is false): no servers to clean. */
	public void tunnelCleanServers() {
		log(LinphoneLogHandler.Warning, "no tunnel in this core", null);
	}

	/** No tunnel in this core (isTunnelAvailable() is false): the server is not used. */
	public void tunnelAddServerAndMirror(String host, int port, int udpMirrorPort, int roundTripDelay) {
		log(LinphoneLogHandler.Warning, "no tunnel in this core: " + host + ":" + port + " not used", null);
	}

	// ================================================================ audio (plain stand-in)

	public synchronized void enableSpeaker(boolean value) {
		speakerEnabled = value;
	}

	public synchronized boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	public synchronized void muteMic(boolean isMuted) {
		micMuted = isMuted;
	}

	public synchronized boolean isMicMuted() {
		return micMuted;
	}

	public synchronized void setPlaybackGain(float gain) {
		playbackGain = gain;
	}

	public synchronized void enableEchoCancellation(boolean enable) {
		echoCancellation = enable;
	}

	public synchronized void setRing(String path) {
		ring = path;
	}

	public synchronized void setRingback(String path) {
		ringback = path;
	}

	public synchronized void setPlayFile(String path) {
		playFile = path;
	}

	/** The local DTMF tone (no sound device here: only the digit being "played" is kept). */
	public synchronized void playDtmf(char number, int duration) {
		playingDtmf = number;
	}

	public synchronized void stopDtmf() {
		playingDtmf = 0;
	}

	/** A digit in the current call: by SIP INFO when enabled; RFC 2833 needs RTP, which this core has not. */
	public synchronized void sendDtmf(char number) {
		LinphoneCall call = currentCall;
		if (call == null) {
			return;
		}
		if (useRfc2833 || !useSipInfo) {
			log(LinphoneLogHandler.Info, "DTMF " + number + " by RFC 2833: no RTP stream (media is a stand-in)", null);
		}
		if (useSipInfo) {
			call.sendInfoDtmf(number);
		}
	}

	public synchronized void setUseRfc2833ForDtmfs(boolean use) {
		useRfc2833 = use;
	}

	public synchronized void setUseSipInfoForDtmfs(boolean use) {
		useSipInfo = use;
	}

	// ================================================================ codecs

	public synchronized PayloadType[] getAudioCodecs() {
		return audioCodecs.clone();
	}

	public synchronized PayloadType[] getVideoCodecs() {
		return videoCodecs.clone();
	}

	public synchronized PayloadType findPayloadType(String mime) {
		return findPayloadType(mime, -1);
	}

	/** clockRate -1 matches any rate. */
	public synchronized PayloadType findPayloadType(String mime, int clockRate) {
		for (PayloadType[] codecs : new PayloadType[][] {audioCodecs, videoCodecs}) {
			for (PayloadType pt : codecs) {
				if (pt.mime.equalsIgnoreCase(mime) && (clockRate == -1 || pt.rate == clockRate)) {
					return pt;
				}
			}
		}
		return null;
	}

	public synchronized void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
		if (pt == null || findPayloadType(pt.mime, pt.rate) != pt) {
			throw new LinphoneCoreException("Not a codec of this core: " + pt);
		}
		pt.enabled = enable;
	}

	public synchronized void setPayloadTypeNumber(PayloadType pt, int number) {
		pt.number = number;
	}

	// ================================================================ video (plain stand-in)

	public synchronized void enableVideo(boolean capture, boolean display) {
		videoCapture = capture;
		videoDisplay = display;
	}

	synchronized boolean isVideoEnabled() {
		return videoCapture || videoDisplay;
	}

	/** Whether calls start with video, and whether a video offer is taken without asking. */
	public synchronized void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
		videoInitiate = autoInitiate;
		videoAccept = autoAccept;
	}

	public synchronized void setVideoDevice(int id) {
		videoDevice = id;
	}

	public synchronized int getVideoDevice() {
		return videoDevice;
	}

	public synchronized void setVideoWindow(Object window) {
		videoWindow = window;
	}

	public synchronized void setPreviewWindow(Object window) {
		previewWindow = window;
	}

	public synchronized void setDeviceRotation(int rotation) {
		deviceRotation = rotation;
	}

	public synchronized void setStaticPicture(String path) {
		staticPicture = path;
	}

	public synchronized void setPreferredFramerate(float fps) {
		preferredFramerate = fps;
	}

	public synchronized void setPreferredVideoSize(VideoSize size) {
		preferredVideoSize = size;
	}

	public synchronized void setUploadBandwidth(int bandwidth) {
		uploadBandwidth = bandwidth;
	}

	public synchronized void setDownloadBandwidth(int bandwidth) {
		downloadBandwidth = bandwidth;
	}

	// ================================================================ the rest

	public synchronized void setUserAgent(String name, String version) {
		userAgent = name + "/" + version;
	}

	public synchronized void setContext(Object context) {
		this.context = context;
	}

	public synchronized void setCpuCount(int count) {
		cpuCount = count;
	}

	public LpConfig getConfig() {
		return config;
	}

	/** Hangs up, unregisters and closes the SIP stack; the listener hears GlobalShutdown and GlobalOff. */
	public void destroy() {
		synchronized (this) {
			if (destroyed) {
				return;
			}
			for (LinphoneCall call : new ArrayList<>(calls)) {
				call.terminate();
			}
			for (LinphoneProxyConfig proxy : proxies) {
				proxy.removed();
			}
			destroyed = true;
			pending.clear();
		}
		for (LinphoneCoreListener listener : listeners) {
			listener.globalState(this, GlobalState.GlobalShutdown, "Shutting down");
		}
		engine.awaitAnswers(2000);
		engine.stop();
		for (LinphoneCoreListener listener : listeners) {
			listener.globalState(this, GlobalState.GlobalOff, "Off");
		}
	}
}
