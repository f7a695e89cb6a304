// Stands in for the linphone library (LinphoneCore 3.x Java API): one call and its INVITE dialog.
// Media is a plain stand-in: streams are only negotiated in SDP, no audio or video flows.
package org.linphone.core;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The states come in the library's order (to LinphoneCoreListener.callState, from iterate()).
 * Answer, hold, resume and video on or off are offer/answer exchanges only; the camera and zoom
 * are settings, the statistics are 0.
 */
public class LinphoneCall {
	/**
	 * An enum here, while the library makes State a class of static constants with value() and
	 * fromInt(); both are compared with ==, but only this stub allows switch and name().
	 */
	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
		StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote, CallUpdatedByRemote,
		CallIncomingEarlyMedia, CallUpdating, CallReleased
	}

	private static final Random RANDOM = new SecureRandom();
	private static final SipEngine.Owner IGNORE = (response, transaction) -> { };

	final LinphoneCore core;
	final CallDirection direction;
	final LinphoneAddress remoteAddress;
	final LinphoneCallLog log;
	private final LinphoneProxyConfig proxy;
	private final LinphoneCallStats audioStats = new LinphoneCallStats();
	final int audioPort;
	final int videoPort;
	private final String localTag = newTag();
	private long sdpVersion = RANDOM.nextInt(1000000);
	volatile State state = State.Idle;
	/** This side's parameters; videoEnabled follows what was last negotiated. */
	LinphoneCallParams localParams;
	private LinphoneCallParams remoteParams;
	private Sdp remoteSdp;
	boolean inConference;
	private boolean localHold;
	private boolean camera = true;
	private float zoomFactor = 1f;
	private float zoomCenterX = 0.5f;
	private float zoomCenterY = 0.5f;

	Dialog dialog;
	private ClientTransaction invite;
	private ServerTransaction incomingInvite;
	/** A re-INVITE of the remote party not answered yet (see LinphoneCore.deferCallUpdate). */
	private ServerTransaction pendingUpdate;
	boolean updateDeferred;
	private boolean provisionalReceived;
	private boolean cancelPending;
	private int authAttempts;
	private long connectedAt;
	private long endedAt;
	private LinphoneCall replacedCall;
	/** The call whose remote party asked for this one by REFER: it hears how this one goes. */
	private LinphoneCall referer;

	static String newTag() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	/** An outgoing call. */
	LinphoneCall(LinphoneCore core, LinphoneProxyConfig proxy, LinphoneAddress from, LinphoneAddress to,
			LinphoneCallParams params) {
		this.core = core;
		this.proxy = proxy;
		this.direction = CallDirection.Outgoing;
		this.remoteAddress = to;
		this.log = new LinphoneCallLog(CallDirection.Outgoing, from, to);
		this.localParams = params;
		this.localParams.source = null;
		this.audioPort = core.pickPort(false);
		this.videoPort = core.pickPort(true);
	}

	/** An incoming call, from its INVITE. */
	LinphoneCall(LinphoneCore core, ServerTransaction invite) {
		Request request = invite.getRequest();
		this.core = core;
		this.proxy = null;
		this.direction = CallDirection.Incoming;
		this.remoteAddress = SipEngine.fromOf(request);
		this.log = new LinphoneCallLog(CallDirection.Incoming, remoteAddress.copy(), SipEngine.toOf(request));
		this.log.callId = SipEngine.callId(request);
		this.log.status = LinphoneCallLog.CallStatus.Missed;
		this.incomingInvite = invite;
		this.remoteSdp = Sdp.parse(SipEngine.body(request));
		this.remoteParams = remoteParams(request, remoteSdp);
		this.localParams = new LinphoneCallParams(core.isVideoEnabled() && core.videoAccept && remoteSdp != null
				&& remoteSdp.active("video"));
		this.audioPort = core.pickPort(false);
		this.videoPort = core.pickPort(true);
		track(invite.getDialog());
	}

	// ================================================================ the library's API

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	/** What the remote party offered (video) and sent (headers); null before anything came from it. */
	public LinphoneCallParams getRemoteParams() {
		synchronized (core) {
			return remoteParams == null ? null : remoteParams.copy();
		}
	}

	public LinphoneCallParams getCurrentParamsCopy() {
		synchronized (core) {
			LinphoneCallParams params = localParams.copy();
			params.customHeaders.clear();
			return params;
		}
	}

	public LinphoneCallLog getCallLog() {
		return log;
	}

	public CallDirection getDirection() {
		return direction;
	}

	/** Seconds since the call was answered (0 before). */
	public int getDuration() {
		if (connectedAt == 0) {
			return 0;
		}
		return (int) (((endedAt != 0 ? endedAt : System.currentTimeMillis()) - connectedAt) / 1000);
	}

	/** The call this one replaces (an incoming INVITE with Replaces), or null. */
	public LinphoneCall getReplacedCall() {
		return replacedCall;
	}

	public boolean isInConference() {
		return inConference;
	}

	public void enableCamera(boolean enabled) {
		camera = enabled;
	}

	public boolean cameraEnabled() {
		return camera;
	}

	public void zoomVideo(float factor, float cx, float cy) {
		zoomFactor = factor;
		zoomCenterX = cx;
		zoomCenterY = cy;
	}

	public LinphoneCallStats getAudioStats() {
		return audioStats;
	}

	@Override
	public String toString() {
		return direction + " call " + log.callId + " with " + remoteAddress.asStringUriOnly() + " (" + state + ")";
	}

	// ================================================================ states

	private void setState(State newState, String message) {
		state = newState;
		core.notifyListeners(l -> l.callState(core, this, newState, message));
		if (referer != null) {
			if (newState == State.OutgoingRinging) {
				referer.sendReferNotify("SIP/2.0 180 Ringing", false);
			} else if (newState == State.Connected) {
				referer.sendReferNotify("SIP/2.0 200 OK", true);
				referer = null;
			} else if (newState == State.Error || newState == State.CallEnd) {
				referer.sendReferNotify(newState == State.Error ? "SIP/2.0 503 Service Unavailable"
						: "SIP/2.0 487 Request Terminated", true);
				referer = null;
			}
		}
	}

	private boolean ended() {
		return state == State.CallEnd || state == State.Error || state == State.CallReleased;
	}

	private void connected() {
		connectedAt = System.currentTimeMillis();
		log.status = LinphoneCallLog.CallStatus.Success;
		setState(State.Connected, "Connected");
		setState(State.StreamsRunning, "Streams running");
	}

	private void end(String message) {
		setState(State.CallEnd, message);
		finish();
	}

	private void fail(String message) {
		setState(State.Error, message);
		finish();
	}

	private void finish() {
		endedAt = System.currentTimeMillis();
		log.duration = getDuration();
		core.callTerminated(this);
		setState(State.CallReleased, "Call released");
	}

	private void track(Dialog newDialog) {
		if (newDialog != null) {
			dialog = newDialog;
			dialog.setApplicationData(this);
		}
	}

	private static LinphoneCallParams remoteParams(Message message, Sdp sdp) {
		LinphoneCallParams params = new LinphoneCallParams(sdp != null && sdp.active("video"));
		params.source = message;
		return params;
	}

	/** After an offer/answer: the audio codec in use is the answer's first. */
	private void negotiated(Sdp answer) {
		String codec = answer != null ? answer.firstCodec("audio") : null;
		localParams.usedAudioCodec = null;
		for (PayloadType pt : core.audioCodecs) {
			if (codec != null && (pt.mime + "/" + pt.rate).equalsIgnoreCase(codec)) {
				localParams.usedAudioCodec = pt;
			}
		}
	}

	private static boolean holds(Sdp sdp) {
		String direction = sdp.direction("audio");
		return Sdp.SENDONLY.equals(direction) || Sdp.INACTIVE.equals(direction) || "0.0.0.0".equals(sdp.address);
	}

	private void setSdp(Message message, Sdp sdp) {
		String user = log.from.getUserName();
		SipEngine.setBody(message, "application", "sdp", sdp.toString(direction == CallDirection.Outgoing ? user
				: log.to.getUserName(), core.engine.localIp(), ++sdpVersion));
	}

	private void addCustomHeaders(Message message, LinphoneCallParams params) {
		for (Map.Entry<String, String> header : params.customHeaders.entrySet()) {
			SipEngine.addHeader(message, header.getKey(), header.getValue());
		}
	}

	// ================================================================ outgoing

	void invite() {
		setState(State.OutgoingInit, "Starting outgoing call");
		try {
			core.ensureStarted(proxy != null ? proxy.routeHost() : remoteAddress.getDomain());
			Request request = core.engine.newRequest(Request.INVITE, (SipURI) remoteAddress.uri().clone(),
					(Address) log.from.address.clone(), (Address) remoteAddress.address.clone(), null, 1,
					proxy != null ? proxy.outboundRoute() : null);
			log.callId = SipEngine.callId(request);
			addCustomHeaders(request, localParams);
			setSdp(request, Sdp.offer(core, this, localParams.videoEnabled && core.isVideoEnabled(), Sdp.SENDRECV));
			invite = core.engine.send(request, this::onInviteResponse);
			track(invite.getDialog());
			setState(State.OutgoingProgress, "Outgoing call in progress");
		} catch (SipException | RuntimeException e) {
			core.log(LinphoneLogHandler.Error, "cannot call " + remoteAddress.asStringUriOnly(), e);
			log.status = LinphoneCallLog.CallStatus.Aborted;
			fail(e.getMessage() != null ? e.getMessage() : "Call failed");
		}
	}

	private void onInviteResponse(Response response, ClientTransaction transaction) {
		int status = response.getStatusCode();
		if (transaction != invite) {
			return;
		}
		if (status < 200) {
			provisionalReceived = true;
			if (ended()) {
				if (cancelPending) {
					cancelPending = false;
					sendCancel();
				}
				return;
			}
			track(transaction.getDialog());
			String body = SipEngine.body(response);
			if (body != null && (status == Response.RINGING || status == Response.SESSION_PROGRESS)) {
				remoteSdp = Sdp.parse(body);
				remoteParams = remoteParams(response, remoteSdp);
				if (state != State.OutgoingEarlyMedia) {
					setState(State.OutgoingEarlyMedia, "Early media");
				}
			} else if (status == Response.RINGING && state != State.OutgoingRinging) {
				remoteParams = remoteParams(response, remoteSdp);
				setState(State.OutgoingRinging, "Remote ringing");
			}
			return;
		}
		if (status < 300) {
			track(transaction.getDialog());
			ack(response);
			if (ended()) {
				bye(); // answered after it was hung up
				return;
			}
			remoteSdp = Sdp.parse(SipEngine.body(response));
			remoteParams = remoteParams(response, remoteSdp);
			localParams.videoEnabled &= core.isVideoEnabled() && remoteSdp != null && remoteSdp.active("video");
			negotiated(remoteSdp);
			connected();
			return;
		}
		if (ended()) {
			return;
		}
		if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) && authAttempts++ < 2) {
			ClientTransaction retry = core.engine.authenticate(response, transaction, this::onInviteResponse);
			if (retry != null) {
				invite = retry;
				track(retry.getDialog());
				return;
			}
		}
		remoteParams = remoteParams(response, remoteSdp);
		log.status = status == Response.BUSY_HERE || status == Response.DECLINE || status == Response.BUSY_EVERYWHERE
				? LinphoneCallLog.CallStatus.Declined : LinphoneCallLog.CallStatus.Aborted;
		fail(response.getReasonPhrase());
	}

	private void ack(Response response) {
		try {
			dialog.sendAck(dialog.createAck(SipEngine.cseq(response)));
		} catch (SipException | InvalidArgumentException | RuntimeException e) {
			core.log(LinphoneLogHandler.Error, "cannot acknowledge " + response.getStatusCode(), e);
		}
	}

	private void sendCancel() {
		try {
			core.engine.cancel(invite);
		} catch (SipException | RuntimeException e) {
			core.log(LinphoneLogHandler.Error, "cannot cancel " + this, e);
		}
	}

	private void bye() {
		try {
			core.engine.send(dialog, core.engine.newRequest(dialog, Request.BYE), IGNORE);
		} catch (SipException | RuntimeException e) {
			core.log(LinphoneLogHandler.Error, "cannot hang up " + this, e);
		}
	}

	// ================================================================ incoming

	/** Rings: 180 Ringing to the caller, IncomingReceived to the listener. A call replacing another is answered. */
	void ring() {
		Request request = incomingInvite.getRequest();
		String replaces = SipEngine.headerValue(request, "Replaces");
		if (replaces != null) {
			Matcher to = Pattern.compile("to-tag=([^;]+)").matcher(replaces);
			Matcher from = Pattern.compile("from-tag=([^;]+)").matcher(replaces);
			if (to.find() && from.find()) {
				replacedCall = core.findCall(replaces.split(";")[0].trim(), to.group(1), from.group(1));
			}
		}
		core.engine.respond(incomingInvite, core.engine.response(Response.RINGING, request, localTag));
		setState(State.IncomingReceived, "Incoming call");
		if (replacedCall != null) {
			try {
				accept(null);
			} catch (LinphoneCoreException e) {
				core.log(LinphoneLogHandler.Error, "cannot take the call replacing " + replacedCall, e);
			}
		}
	}

	void accept(LinphoneCallParams params) throws LinphoneCoreException {
		if (state != State.IncomingReceived && state != State.CallIncomingEarlyMedia) {
			throw new LinphoneCoreException("No incoming call to accept (" + state + ")");
		}
		LinphoneCallParams chosen = (params != null ? params : localParams).copy();
		chosen.source = null;
		boolean video = chosen.videoEnabled && core.isVideoEnabled();
		Sdp local = remoteSdp != null ? Sdp.answer(core, this, remoteSdp, video, false)
				: Sdp.offer(core, this, video, Sdp.SENDRECV);
		Response ok = core.engine.response(Response.OK, incomingInvite.getRequest(), localTag);
		addCustomHeaders(ok, chosen);
		setSdp(ok, local);
		try {
			incomingInvite.sendResponse(ok);
		} catch (SipException | InvalidArgumentException | RuntimeException e) {
			throw new LinphoneCoreException("Cannot answer the call", e);
		}
		chosen.videoEnabled = local.active("video") && (remoteSdp == null || remoteSdp.active("video"));
		localParams = chosen;
		negotiated(remoteSdp != null ? local : null);
		track(incomingInvite.getDialog());
		core.preemptCurrentCall(this);
		connected();
		if (replacedCall != null) {
			replacedCall.terminate();
		}
	}

	void onAck(Request ack) {
		String body = SipEngine.body(ack);
		if (remoteSdp == null && body != null) {
			remoteSdp = Sdp.parse(body);
			remoteParams = remoteParams(ack, remoteSdp);
			localParams.videoEnabled &= remoteSdp != null && remoteSdp.active("video");
			negotiated(remoteSdp);
		}
	}

	void onCancel() {
		if (state == State.IncomingReceived || state == State.CallIncomingEarlyMedia) {
			core.engine.respond(incomingInvite, core.engine.response(Response.REQUEST_TERMINATED,
					incomingInvite.getRequest(), localTag));
			log.status = LinphoneCallLog.CallStatus.Missed;
			end("Call missed");
		}
	}

	/** Rang longer than the incoming timeout: refused and counted as missed. */
	void notAnswered() {
		core.engine.respond(incomingInvite, core.engine.response(Response.TEMPORARILY_UNAVAILABLE,
				incomingInvite.getRequest(), localTag));
		log.status = LinphoneCallLog.CallStatus.Missed;
		end("Not answered");
	}

	void onBye(ServerTransaction transaction) {
		core.engine.respond(transaction, Response.OK);
		if (!ended()) {
			end("Call terminated");
		}
	}

	// ================================================================ hanging up

	void terminate() {
		switch (state) {
			case Idle:
			case CallEnd:
			case Error:
			case CallReleased:
				return;
			case IncomingReceived:
			case CallIncomingEarlyMedia:
				core.engine.respond(incomingInvite, core.engine.response(Response.DECLINE, incomingInvite.getRequest(), localTag));
				log.status = LinphoneCallLog.CallStatus.Declined;
				end("Call declined");
				return;
			case OutgoingInit:
			case OutgoingProgress:
			case OutgoingRinging:
			case OutgoingEarlyMedia:
				if (provisionalReceived) {
					sendCancel();
				} else {
					cancelPending = true; // CANCEL waits for a provisional response
				}
				log.status = LinphoneCallLog.CallStatus.Aborted;
				end("Call aborted");
				return;
			default:
				bye();
				end("Call terminated");
		}
	}

	// ================================================================ re-INVITE: hold, resume, video

	boolean pause() {
		if (state != State.StreamsRunning && state != State.PausedByRemote) {
			return false;
		}
		localHold = true;
		if (core.getCurrentCall() == this) {
			core.setCurrentCall(null);
		}
		setState(State.Pausing, "Pausing call");
		return reinvite(State.Paused);
	}

	boolean resume() {
		if (state != State.Paused) {
			return false;
		}
		localHold = false;
		setState(State.Resuming, "Resuming call");
		return reinvite(State.StreamsRunning);
	}

	/** New parameters (video on or off) by re-INVITE; or the answer to a deferred update of the remote party. */
	boolean update(LinphoneCallParams params) {
		if (state == State.CallUpdatedByRemote && pendingUpdate != null) {
			answerUpdate(params);
			return true;
		}
		if (state != State.StreamsRunning) {
			return false;
		}
		if (params != null) {
			localParams = params.copy();
			localParams.source = null;
		}
		setState(State.CallUpdating, "Updating call");
		return reinvite(State.StreamsRunning);
	}

	private boolean reinvite(State after) {
		try {
			Request request = core.engine.newRequest(dialog, Request.INVITE);
			setSdp(request, Sdp.offer(core, this, localParams.videoEnabled && core.isVideoEnabled(),
					localHold ? Sdp.SENDONLY : Sdp.SENDRECV));
			core.engine.send(dialog, request, (response, transaction) -> onReinviteResponse(response, transaction, after));
			return true;
		} catch (SipException | RuntimeException e) {
			core.log(LinphoneLogHandler.Error, "cannot send a re-INVITE in " + this, e);
			revert(after);
			return false;
		}
	}

	/** A re-INVITE failed: back to where the call was. */
	private void revert(State after) {
		if (after == State.Paused) {
			localHold = false;
			setState(State.StreamsRunning, "Pause failed");
		} else if (state == State.Resuming) {
			localHold = true;
			setState(State.Paused, "Resume failed");
		} else {
			setState(State.StreamsRunning, "Update failed");
		}
	}

	private void onReinviteResponse(Response response, ClientTransaction transaction, State after) {
		int status = response.getStatusCode();
		if (status < 200) {
			return;
		}
		if (status < 300) {
			ack(response);
		}
		if (ended()) {
			return;
		}
		if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) && authAttempts++ < 2
				&& core.engine.authenticate(response, transaction,
						(again, retry) -> onReinviteResponse(again, retry, after)) != null) {
			return;
		}
		authAttempts = 0;
		if (status == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST || status == Response.REQUEST_TIMEOUT) {
			end("Call lost");
			return;
		}
		if (status >= 300) {
			revert(after);
			return;
		}
		remoteSdp = Sdp.parse(SipEngine.body(response));
		remoteParams = remoteParams(response, remoteSdp);
		localParams.videoEnabled &= core.isVideoEnabled() && remoteSdp != null && remoteSdp.active("video");
		negotiated(remoteSdp);
		if (after == State.Paused) {
			setState(State.Paused, "Call paused");
		} else if (remoteSdp != null && holds(remoteSdp)) {
			setState(State.PausedByRemote, "Call paused by remote");
		} else {
			setState(State.StreamsRunning, "Streams running");
		}
	}

	/** A re-INVITE of the remote party: hold and resume are answered at once, other updates after the listener. */
	void onReinvite(ServerTransaction transaction) {
		if (pendingUpdate != null || state == State.Pausing || state == State.Resuming || state == State.CallUpdating) {
			core.engine.respond(transaction, Response.REQUEST_PENDING);
			return;
		}
		Request request = transaction.getRequest();
		Sdp offer = Sdp.parse(SipEngine.body(request));
		remoteParams = remoteParams(request, offer);
		pendingUpdate = transaction;
		if (offer == null || state == State.Paused) {
			answerUpdate(null);
		} else if (holds(offer)) {
			answerUpdate(null);
			setState(State.PausedByRemote, "Call paused by remote");
		} else if (state == State.PausedByRemote) {
			remoteSdp = offer;
			answerUpdate(null);
			setState(State.StreamsRunning, "Call resumed by remote");
		} else {
			updateDeferred = false;
			setState(State.CallUpdatedByRemote, "Call updated by remote");
			core.post(() -> {
				synchronized (core) {
					if (pendingUpdate == transaction && !updateDeferred) {
						answerUpdate(null);
					}
				}
			});
		}
	}

	private void answerUpdate(LinphoneCallParams params) {
		ServerTransaction transaction = pendingUpdate;
		pendingUpdate = null;
		updateDeferred = false;
		Request request = transaction.getRequest();
		Sdp offer = Sdp.parse(SipEngine.body(request));
		if (params != null) {
			localParams = params.copy();
			localParams.source = null;
		}
		boolean video = core.isVideoEnabled() && (params != null ? params.videoEnabled : localParams.videoEnabled || core.videoAccept);
		Sdp answer = offer != null ? Sdp.answer(core, this, offer, video, localHold)
				: Sdp.offer(core, this, video, localHold ? Sdp.SENDONLY : Sdp.SENDRECV);
		if (offer != null) {
			remoteSdp = offer;
			localParams.videoEnabled = answer.active("video") && offer.active("video");
			negotiated(answer);
		}
		Response ok = core.engine.response(Response.OK, request, null);
		setSdp(ok, answer);
		core.engine.respond(transaction, ok);
		if (state == State.CallUpdatedByRemote) {
			setState(State.StreamsRunning, "Streams running");
		}
	}

	// ================================================================ transfer (REFER)

	void transfer(LinphoneAddress target, LinphoneCall replacing) throws LinphoneCoreException {
		if (dialog == null || ended()) {
			throw new LinphoneCoreException("No call to transfer");
		}
		try {
			Request refer = core.engine.newRequest(dialog, Request.REFER);
			Address referTo = (Address) target.address.clone();
			if (replacing != null && replacing.dialog != null) {
				Dialog other = replacing.dialog;
				String replaces = other.getCallId().getCallId() + ";to-tag=" + other.getRemoteTag() + ";from-tag="
						+ other.getLocalTag();
				((SipURI) referTo.getURI()).setHeader("Replaces",
						replaces.replace("%", "%25").replace("@", "%40").replace(";", "%3B").replace("=", "%3D"));
			}
			refer.addHeader(SipEngine.headers().createReferToHeader(referTo));
			SipEngine.addHeader(refer, "Referred-By", "<" + dialog.getLocalParty().getURI() + ">");
			core.engine.send(dialog, refer, this::onReferResponse);
			setTransferState(State.OutgoingInit);
		} catch (SipException | java.text.ParseException | RuntimeException e) {
			throw new LinphoneCoreException("Cannot transfer " + this, e);
		}
	}

	private void onReferResponse(Response response, ClientTransaction transaction) {
		int status = response.getStatusCode();
		if (status < 200) {
			return;
		}
		if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) && authAttempts++ < 2
				&& core.engine.authenticate(response, transaction, this::onReferResponse) != null) {
			return;
		}
		authAttempts = 0;
		if (status >= 300) {
			setTransferState(State.Error);
		}
	}

	/** The transfer target's progress (a NOTIFY with a sipfrag); on success this call is hung up. */
	void onReferNotify(ServerTransaction transaction) {
		core.engine.respond(transaction, Response.OK);
		String sipfrag = SipEngine.body(transaction.getRequest());
		Matcher status = Pattern.compile("SIP/2\\.0\\s+(\\d{3})").matcher(sipfrag == null ? "" : sipfrag);
		if (!status.find()) {
			return;
		}
		int code = Integer.parseInt(status.group(1));
		if (code < 200) {
			setTransferState(code == Response.TRYING ? State.OutgoingProgress : State.OutgoingRinging);
		} else if (code < 300) {
			setTransferState(State.Connected);
			terminate();
		} else {
			setTransferState(State.Error);
		}
	}

	private void setTransferState(State transferState) {
		core.notifyListeners(l -> l.transferState(core, this, transferState));
	}

	/** A REFER from the remote party: taken, this call put on hold and the new call placed. */
	void onRefer(ServerTransaction transaction) {
		Request refer = transaction.getRequest();
		ReferToHeader referTo = (ReferToHeader) refer.getHeader(ReferToHeader.NAME);
		if (referTo == null) {
			core.engine.respond(transaction, Response.BAD_REQUEST);
			return;
		}
		core.engine.respond(transaction, core.engine.response(Response.ACCEPTED, refer, null));
		Address target = (Address) referTo.getAddress().clone();
		SipURI uri = (SipURI) target.getURI();
		String replaces = uri.getHeader("Replaces");
		((gov.nist.javax.sip.address.SipUri) uri).removeHeaders();
		sendReferNotify("SIP/2.0 100 Trying", false);
		pause();
		setState(State.Refered, "Refered");
		LinphoneCall call = core.newCall(new LinphoneAddress(target), core.createCallParams(null));
		call.referer = this;
		if (replaces != null) {
			call.localParams.addCustomHeader("Replaces", java.net.URLDecoder.decode(replaces.replace("+", "%2B"),
					java.nio.charset.StandardCharsets.UTF_8));
		}
		String referredBy = SipEngine.headerValue(refer, "Referred-By");
		if (referredBy != null) {
			call.localParams.addCustomHeader("Referred-By", referredBy);
		}
		call.invite();
	}

	private void sendReferNotify(String sipfrag, boolean last) {
		if (dialog == null) {
			return;
		}
		try {
			Request notify = core.engine.newRequest(dialog, Request.NOTIFY);
			notify.addHeader(SipEngine.headers().createEventHeader("refer"));
			SubscriptionStateHeader subscriptionState = SipEngine.headers().createSubscriptionStateHeader(
					last ? SubscriptionStateHeader.TERMINATED : SubscriptionStateHeader.ACTIVE);
			if (last) {
				subscriptionState.setReasonCode("noresource");
			} else {
				subscriptionState.setExpires(60);
			}
			notify.addHeader(subscriptionState);
			SipEngine.setBody(notify, "message", "sipfrag", sipfrag + "\r\n");
			core.engine.send(dialog, notify, IGNORE);
		} catch (SipException | java.text.ParseException | InvalidArgumentException | RuntimeException e) {
			core.log(LinphoneLogHandler.Warning, "cannot tell the transfer progress in " + this, e);
		}
	}

	// ================================================================ INFO (DTMF)

	void onInfo(ServerTransaction transaction) {
		Request info = transaction.getRequest();
		core.engine.respond(transaction, Response.OK);
		String body = SipEngine.body(info);
		ContentTypeHeader type = (ContentTypeHeader) info.getHeader(ContentTypeHeader.NAME);
		String subtype = type != null ? type.getContentSubType() : "";
		char digit = 0;
		if (body != null && "dtmf-relay".equalsIgnoreCase(subtype)) {
			Matcher signal = Pattern.compile("Signal\\s*=\\s*(\\S)").matcher(body);
			digit = signal.find() ? signal.group(1).charAt(0) : 0;
		} else if (body != null && "dtmf".equalsIgnoreCase(subtype) && !body.trim().isEmpty()) {
			digit = body.trim().charAt(0);
		}
		if (digit != 0) {
			int dtmf = digit;
			core.notifyListeners(l -> l.dtmfReceived(core, this, dtmf));
		} else {
			LinphoneInfoMessage message = new LinphoneInfoMessage(type != null ? type.getContentType() + "/" + subtype : null, body);
			core.notifyListeners(l -> l.infoReceived(core, this, message));
		}
	}

	void sendInfoDtmf(char digit) {
		if (dialog == null || connectedAt == 0 || ended()) {
			return;
		}
		try {
			Request info = core.engine.newRequest(dialog, Request.INFO);
			SipEngine.setBody(info, "application", "dtmf-relay", "Signal=" + digit + "\r\nDuration=250\r\n");
			core.engine.send(dialog, info, IGNORE);
		} catch (SipException | RuntimeException e) {
			core.log(LinphoneLogHandler.Warning, "cannot send DTMF " + digit + " in " + this, e);
		}
	}
}
