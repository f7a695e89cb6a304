// Stands in for the linphone library (LinphoneCore 3.x Java API): a SIP account and its
// registration (REGISTER with digest authentication, refreshed before it expires).
package org.linphone.core;

import javax.sip.ClientTransaction;
import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.linphone.core.LinphoneCore.RegistrationState;

/** An identity, proxy and route; its registration states go to LinphoneCoreListener.registrationState. */
public class LinphoneProxyConfig {
	private static final int EXPIRES = 3600;
	private static final long RETRY_MS = 30000;

	final LinphoneCore core;
	final LinphoneAddress identity;
	private final String identityText;
	private final Address proxy;
	private String route;
	private boolean registerEnabled;
	private boolean publishEnabled;
	private boolean qualityReporting;
	private int qualityReportingInterval;
	private String qualityReportingCollector;
	private String dialPrefix;
	private boolean dialEscapePlus;
	private RegistrationState state = RegistrationState.RegistrationNone;

	private boolean editing;
	/** (Un)register on the next iterate(): set by done(). */
	private boolean commitPending;
	/** Registered at the server, so an unregistration is owed when it goes. */
	private boolean registered;
	private boolean unregistering;
	private boolean gone;
	private String callId;
	private long cseq;
	private long refreshAt = Long.MAX_VALUE;
	private int authAttempts;
	/** Until when a REGISTER sent awaits its final answer (0: none): commits wait, as a registrar takes one at a time. */
	private long answerDue;

	LinphoneProxyConfig(LinphoneCore core, String identity, String proxy, String route, boolean enableRegister)
			throws LinphoneCoreException {
		this.core = core;
		this.identityText = identity;
		this.identity = LinphoneAddress.parse(identity);
		this.proxy = LinphoneAddress.parse(proxy).address;
		setRoute(route);
		this.registerEnabled = enableRegister;
	}

	public void edit() {
		synchronized (core) {
			editing = true;
		}
	}

	/** Applies the changes: registers (again) or unregisters on the next iterate(). */
	public void done() {
		synchronized (core) {
			editing = false;
			commitPending = true;
		}
	}

	public LinphoneProxyConfig enableRegister(boolean value) {
		synchronized (core) {
			registerEnabled = value;
		}
		return this;
	}

	/** Kept; this core publishes no presence. */
	public void enablePublish(boolean enable) {
		publishEnabled = enable;
	}

	/** Kept; there are no RTP streams to report on (media is a stand-in). */
	public void enableQualityReporting(boolean enable) {
		qualityReporting = enable;
	}

	public void setQualityReportingInterval(int interval) {
		qualityReportingInterval = interval;
	}

	public void setQualityReportingCollector(String collector) {
		qualityReportingCollector = collector;
	}

	/** The country code put in front of national numbers (0 dropped) by normalizeSipUri. */
	public void setDialPrefix(String prefix) {
		dialPrefix = prefix;
	}

	/** Whether normalizeSipUri writes a leading + as 00. */
	public void setDialEscapePlus(boolean value) {
		dialEscapePlus = value;
	}

	public void setRoute(String routeUri) throws LinphoneCoreException {
		if (routeUri != null && !routeUri.isEmpty()) {
			route = LinphoneAddress.parse(routeUri).asStringUriOnly();
		} else {
			route = null;
		}
	}

	public String getDomain() {
		return identity.getDomain();
	}

	public String getIdentity() {
		return identityText;
	}

	public LinphoneAddress getAddress() {
		return identity.copy();
	}

	public RegistrationState getState() {
		return state;
	}

	public boolean isRegistered() {
		return state == RegistrationState.RegistrationOk;
	}

	/**
	 * A user name or number becomes sip:it@the account's domain (a phone number is cleaned, the
	 * dial prefix and escape-plus rules applied); "user@host" becomes sip:user@host.
	 */
	public LinphoneAddress normalizeSipUri(String username) {
		if (username == null || username.trim().isEmpty()) {
			return null;
		}
		try {
			if (username.contains("sip:") || username.contains("sips:")) {
				return LinphoneAddress.parse(username);
			}
			if (username.contains("@")) {
				return LinphoneAddress.parse("sip:" + username);
			}
			LinphoneAddress address = identity.copy();
			address.address.setDisplayName(null);
			address.uri().setUser(normalizeNumber(username));
			return address;
		} catch (LinphoneCoreException | java.text.ParseException e) {
			return null;
		}
	}

	private String normalizeNumber(String number) {
		String digits = number.replaceAll("[\\s\\-().]", "");
		if (!digits.matches("\\+?[0-9]+")) {
			return number;
		}
		if (dialPrefix != null && !dialPrefix.isEmpty() && digits.startsWith("0") && !digits.startsWith("00")) {
			digits = "+" + dialPrefix + digits.substring(1);
		}
		if (dialEscapePlus && digits.startsWith("+")) {
			digits = "00" + digits.substring(1);
		}
		return digits;
	}

	// ---------------------------------------------------------------- registration

	private String proxyHost() {
		return ((SipURI) proxy.getURI()).getHost();
	}

	/** Where this account's calls and subscriptions go: the route if set, else the proxy (as outbound proxy). */
	String outboundRoute() {
		return route != null ? route : proxy.getURI().toString();
	}

	String routeHost() {
		try {
			return LinphoneAddress.parse(outboundRoute()).getDomain();
		} catch (LinphoneCoreException e) {
			return proxyHost();
		}
	}

	void onTimer(long now) {
		if (editing || now < answerDue) {
			return;
		}
		if (commitPending) {
			commitPending = false;
			if (registerEnabled) {
				register(EXPIRES, false);
			} else if (registered) {
				register(0, false);
			}
		} else if (registerEnabled && !gone && now >= refreshAt) {
			register(EXPIRES, state == RegistrationState.RegistrationOk);
		}
	}

	void refreshNow() {
		if (registerEnabled && !gone) {
			commitPending = true;
		}
	}

	/** The connection or stack that carried this account is gone, and with it any answer awaited: register again at once. */
	void transportLost() {
		answerDue = 0;
		refreshNow();
	}

	/** Taken out of the core: unregisters if it was registered. Returns whether an unregistration is under way. */
	boolean removed() {
		gone = true;
		commitPending = false;
		refreshAt = Long.MAX_VALUE;
		if (registered) {
			register(0, false);
			return true;
		}
		return false;
	}

	/** The connection to this account's proxy was closed by it: register again at once, as the library does. */
	void onConnectionClosed(SipEngine.ConnectionClosed closed) {
		try {
			SipURI hop = (SipURI) LinphoneAddress.parse(outboundRoute()).uri();
			int port = hop.getPort() > 0 ? hop.getPort() : "tls".equalsIgnoreCase(hop.getTransportParam()) ? 5061 : 5060;
			if (registered && port == closed.port && java.net.InetAddress.getByName(hop.getHost()).equals(closed.address)) {
				core.log(LinphoneLogHandler.Info, "connection to " + hop + " closed: registering again", null);
				transportLost();
			}
		} catch (LinphoneCoreException | java.io.IOException e) {
			core.log(LinphoneLogHandler.Warning, "cannot check the connection of " + identityText, e);
		}
	}

	void networkDown() {
		refreshAt = Long.MAX_VALUE;
		answerDue = 0;
		registered = false;
		setState(RegistrationState.RegistrationNone, "Registration impossible (network down)");
	}

	/** A refresh of a registration in force is quiet: only its outcome is reported. */
	private void register(int expires, boolean refresh) {
		refreshAt = Long.MAX_VALUE;
		try {
			core.ensureStarted(proxyHost());
			Request request = core.engine.newRequest(Request.REGISTER, (SipURI) proxy.getURI().clone(),
					(Address) identity.address.clone(), (Address) identity.address.clone(), callId, ++cseq, route);
			callId = SipEngine.callId(request);
			request.addHeader(SipEngine.headers().createExpiresHeader(expires));
			unregistering = expires == 0;
			authAttempts = 0;
			core.engine.send(request, this::onResponse);
			answerDue = System.currentTimeMillis() + 32000;
			if (!unregistering && !refresh) {
				setState(RegistrationState.RegistrationProgress, "Registration in progress");
			}
		} catch (SipException | javax.sip.InvalidArgumentException | RuntimeException e) {
			core.log(LinphoneLogHandler.Error, "cannot register " + identityText, e);
			failed("Registration failed: " + e.getMessage());
		}
	}

	private void onResponse(Response response, ClientTransaction transaction) {
		int status = response.getStatusCode();
		if (status < 200) {
			return;
		}
		if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) && authAttempts++ < 2) {
			if (core.findAuthInfo(null, identity.getUserName()) == null) {
				core.notifyListeners(l -> l.authInfoRequested(core, null, identity.getUserName(), getDomain()));
			} else if (core.engine.authenticate(response, transaction, this::onResponse) != null) {
				return;
			}
		}
		answerDue = 0;
		if (status >= 300) {
			failed(status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED
					|| status == Response.FORBIDDEN ? "Bad credentials" : status + " " + response.getReasonPhrase());
			return;
		}
		if (unregistering) {
			registered = false;
			setState(RegistrationState.RegistrationCleared, "Unregistration done");
			if (gone) {
				core.proxyGone(this);
			}
			return;
		}
		registered = true;
		refreshAt = System.currentTimeMillis() + grantedExpires(response) * 900L;
		setState(RegistrationState.RegistrationOk, "Registration successful");
	}

	/** The registrar's Expires for our Contact, else its Expires header, else what was asked. */
	private int grantedExpires(Response response) {
		for (java.util.ListIterator<?> it = response.getHeaders(ContactHeader.NAME); it.hasNext(); ) {
			ContactHeader contact = (ContactHeader) it.next();
			if (contact.getExpires() >= 0 && identity.getUserName() != null
					&& identity.getUserName().equals(((SipURI) contact.getAddress().getURI()).getUser())) {
				return contact.getExpires();
			}
		}
		ExpiresHeader expires = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
		return expires != null ? expires.getExpires() : EXPIRES;
	}

	private void failed(String message) {
		registered = false;
		if (gone) {
			core.proxyGone(this);
		} else {
			refreshAt = System.currentTimeMillis() + RETRY_MS;
		}
		setState(RegistrationState.RegistrationFailed, message);
	}

	private void setState(RegistrationState newState, String message) {
		state = newState;
		core.registrationState(this, newState, message);
	}

	@Override
	public String toString() {
		return identityText + " via " + proxy + " (" + state + ")";
	}
}
