// Stands in for the linphone library (LinphoneCore 3.x Java API): a SIP event subscription, sent
// (SUBSCRIBE, refreshed; NOTIFYs to notifyReceived) or received (an incoming SUBSCRIBE).
package org.linphone.core;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class LinphoneEvent {
	private final LinphoneCore core;
	private final String name;
	private final boolean incoming;
	private final LinphoneAddress resource;
	private final int expires;
	private final LinphoneContent content;
	private SubscriptionState state = SubscriptionState.None;
	private Dialog dialog;
	private String callId;
	/** The last message received for this event, whose headers getCustomHeader reads. */
	private Message lastMessage;
	private long refreshAt = Long.MAX_VALUE;
	private int authAttempts;

	/** An outgoing subscription. */
	LinphoneEvent(LinphoneCore core, String name, LinphoneAddress resource, int expires, LinphoneContent content) {
		this.core = core;
		this.name = name;
		this.incoming = false;
		this.resource = resource;
		this.expires = expires;
		this.content = content;
	}

	/** A received SUBSCRIBE, or a NOTIFY that belongs to no subscription. */
	private LinphoneEvent(LinphoneCore core, String name, Request request) {
		this.core = core;
		this.name = name;
		this.incoming = true;
		this.resource = SipEngine.fromOf(request);
		this.expires = 0;
		this.content = null;
		this.lastMessage = request;
		this.callId = SipEngine.callId(request);
	}

	public String getEventName() {
		return name;
	}

	/** A header of the last SUBSCRIBE, NOTIFY or answer received for this event. */
	public String getCustomHeader(String headerName) {
		synchronized (core) {
			return lastMessage == null ? null : SipEngine.headerValue(lastMessage, headerName);
		}
	}

	/** Ends the subscription: SUBSCRIBE with Expires: 0 (sent ones) or a final NOTIFY (received ones). */
	public void terminate() {
		synchronized (core) {
			if (state == SubscriptionState.Terminated || state == SubscriptionState.Error) {
				return;
			}
			if (dialog != null && state == SubscriptionState.Active || incoming && dialog != null) {
				try {
					Request request = core.engine.newRequest(dialog, incoming ? Request.NOTIFY : Request.SUBSCRIBE);
					request.addHeader(SipEngine.headers().createEventHeader(name));
					if (incoming) {
						request.addHeader(SipEngine.headers().createSubscriptionStateHeader("terminated"));
					} else {
						request.addHeader(SipEngine.headers().createExpiresHeader(0));
					}
					core.engine.send(dialog, request, (response, transaction) -> { });
				} catch (SipException | java.text.ParseException | InvalidArgumentException | RuntimeException e) {
					core.log(LinphoneLogHandler.Warning, "cannot end the " + name + " subscription", e);
				}
			}
			refreshAt = Long.MAX_VALUE;
			core.events.remove(this);
			setState(SubscriptionState.Terminated);
		}
	}

	// ---------------------------------------------------------------- sent subscriptions

	void send() {
		try {
			LinphoneProxyConfig proxy = core.getDefaultProxyConfig();
			core.ensureStarted(proxy != null ? proxy.routeHost() : resource.getDomain());
			Address from = proxy != null ? (Address) proxy.identity.address.clone() : (Address) resource.address.clone();
			Request request = core.engine.newRequest(Request.SUBSCRIBE, (SipURI) resource.uri().clone(), from,
					(Address) resource.address.clone(), null, 1, proxy != null ? proxy.outboundRoute() : null);
			callId = SipEngine.callId(request);
			request.addHeader(SipEngine.headers().createEventHeader(name));
			request.addHeader(SipEngine.headers().createExpiresHeader(expires));
			if ("message-summary".equals(name)) {
				request.addHeader(SipEngine.headers().createAcceptHeader("application", "simple-message-summary"));
			}
			if (content != null) {
				SipEngine.setBody(request, content.type, content.subtype, content.getDataAsString());
			}
			ClientTransaction transaction = core.engine.send(request, this::onResponse);
			track(transaction.getDialog());
			setState(SubscriptionState.OutoingProgress);
		} catch (SipException | java.text.ParseException | InvalidArgumentException | RuntimeException e) {
			core.log(LinphoneLogHandler.Error, "cannot subscribe to " + name, e);
			failed();
		}
	}

	void onTimer(long now) {
		if (!incoming && state == SubscriptionState.Active && now >= refreshAt) {
			refreshAt = Long.MAX_VALUE;
			try {
				Request request = core.engine.newRequest(dialog, Request.SUBSCRIBE);
				request.addHeader(SipEngine.headers().createEventHeader(name));
				request.addHeader(SipEngine.headers().createExpiresHeader(expires));
				core.engine.send(dialog, request, this::onResponse);
			} catch (SipException | java.text.ParseException | InvalidArgumentException | RuntimeException e) {
				core.log(LinphoneLogHandler.Error, "cannot refresh the " + name + " subscription", e);
				failed();
			}
		}
	}

	private void track(Dialog newDialog) {
		if (newDialog != null) {
			dialog = newDialog;
			dialog.setApplicationData(this);
		}
	}

	private void onResponse(Response response, ClientTransaction transaction) {
		int status = response.getStatusCode();
		if (status < 200 || state == SubscriptionState.Terminated || state == SubscriptionState.Error) {
			return;
		}
		if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) && authAttempts++ < 2) {
			ClientTransaction retry = core.engine.authenticate(response, transaction, this::onResponse);
			if (retry != null) {
				track(retry.getDialog());
				return;
			}
		}
		authAttempts = 0;
		if (status >= 300) {
			core.log(LinphoneLogHandler.Warning, name + " subscription refused: " + status, null);
			failed();
			return;
		}
		track(transaction.getDialog());
		lastMessage = response;
		ExpiresHeader granted = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
		int seconds = granted != null ? granted.getExpires() : expires;
		refreshAt = System.currentTimeMillis() + seconds * 900L;
		if (state != SubscriptionState.Active) {
			setState(SubscriptionState.Active);
		}
	}

	private void failed() {
		refreshAt = Long.MAX_VALUE;
		core.events.remove(this);
		setState(SubscriptionState.Error);
	}

	/** A NOTIFY: answered, given to notifyReceived; a terminated Subscription-State ends the subscription. */
	static void onNotify(LinphoneCore core, LinphoneEvent known, ServerTransaction transaction) {
		Request notify = transaction.getRequest();
		EventHeader eventHeader = (EventHeader) notify.getHeader(EventHeader.NAME);
		String eventName = eventHeader != null ? eventHeader.getEventType() : "";
		String callId = SipEngine.callId(notify);
		LinphoneEvent event = known;
		for (LinphoneEvent candidate : core.events) {
			if (event == null && !candidate.incoming && callId.equals(candidate.callId)
					&& candidate.name.equalsIgnoreCase(eventName)) {
				event = candidate;
			}
		}
		core.engine.respond(transaction, core.engine.response(Response.OK, notify, LinphoneCall.newTag()));
		if (event == null) {
			event = new LinphoneEvent(core, eventName, notify);
		}
		event.lastMessage = notify;
		ContentTypeHeader type = (ContentTypeHeader) notify.getHeader(ContentTypeHeader.NAME);
		byte[] body = notify.getRawContent();
		LinphoneContent received = body == null ? null
				: new LinphoneContent(type != null ? type.getContentType() : "text", type != null ? type.getContentSubType() : "plain", body);
		LinphoneEvent target = event;
		core.notifyListeners(l -> l.notifyReceived(core, target, eventName, received));
		SubscriptionStateHeader subscriptionState = (SubscriptionStateHeader) notify.getHeader(SubscriptionStateHeader.NAME);
		if (subscriptionState != null && "terminated".equalsIgnoreCase(subscriptionState.getState())
				&& core.events.remove(event)) {
			event.refreshAt = Long.MAX_VALUE;
			event.setState(SubscriptionState.Terminated);
		}
	}

	// ---------------------------------------------------------------- received subscriptions

	/** A new SUBSCRIBE: taken (200 OK) and reported as IncomingReceived. */
	static void incoming(LinphoneCore core, ServerTransaction transaction) {
		Request subscribe = transaction.getRequest();
		EventHeader eventHeader = (EventHeader) subscribe.getHeader(EventHeader.NAME);
		if (eventHeader == null) {
			core.engine.respond(transaction, Response.BAD_EVENT);
			return;
		}
		LinphoneEvent event = new LinphoneEvent(core, eventHeader.getEventType(), subscribe);
		// This stub answers the SUBSCRIBE with 200 OK before IncomingReceived is reported, so a
		// listener cannot refuse it. In the library, the application accepts or denies an incoming
		// subscription itself.
		int seconds = event.answer(transaction);
		event.track(transaction.getDialog());
		event.setState(SubscriptionState.IncomingReceived);
		if (seconds > 0) {
			core.events.add(event);
		} else {
			event.setState(SubscriptionState.Terminated);
		}
	}

	/** A refresh of a received subscription; Expires: 0 ends it. */
	void onSubscribe(ServerTransaction transaction) {
		lastMessage = transaction.getRequest();
		if (answer(transaction) == 0 && core.events.remove(this)) {
			setState(SubscriptionState.Terminated);
		}
	}

	private int answer(ServerTransaction transaction) {
		Request subscribe = transaction.getRequest();
		ExpiresHeader asked = (ExpiresHeader) subscribe.getHeader(ExpiresHeader.NAME);
		int seconds = asked != null ? asked.getExpires() : 3600;
		Response ok = core.engine.response(Response.OK, subscribe, LinphoneCall.newTag());
		try {
			ok.addHeader(SipEngine.headers().createExpiresHeader(seconds));
		} catch (InvalidArgumentException e) {
			throw new IllegalArgumentException(e);
		}
		core.engine.respond(transaction, ok);
		return seconds;
	}

	private void setState(SubscriptionState newState) {
		state = newState;
		core.notifyListeners(l -> l.subscriptionStateChanged(core, this, newState));
	}

	@Override
	public String toString() {
		return (incoming ? "incoming " : "") + name + " subscription " + (resource != null ? resource.asStringUriOnly() : "")
				+ " (" + state + ")";
	}
}
