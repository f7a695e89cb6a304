// Stands in for the linphone library: the SIP transport under LinphoneCore, on the jain-sip stack
// (javax.sip) over TCP and TLS; not part of the library's API.
package org.linphone.core;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.core.ServerLogger;
import gov.nist.core.StackLogger;
import gov.nist.core.net.NetworkLayer;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.message.SIPMessage;

/** Events from the stack's threads are queued here and handled by LinphoneCore.iterate(). */
final class SipEngine implements SipListener {
	/** Whoever sent a request: gets its responses (a timeout comes as a 408). */
	interface Owner {
		void onResponse(Response response, ClientTransaction transaction);
	}

	static final String ALLOW = "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, NOTIFY, SUBSCRIBE, INFO";
	private static final AtomicInteger STACKS = new AtomicInteger();
	private static AddressFactory addressFactory;
	private static HeaderFactory headerFactory;
	private static MessageFactory messageFactory;

	private final LinphoneCore core;
	private final ConcurrentLinkedQueue<EventObject> events = new ConcurrentLinkedQueue<>();
	/** Requests sent that have no final answer yet (awaitAnswers waits for them). */
	private final Set<ClientTransaction> unanswered = ConcurrentHashMap.newKeySet();
	private SipStack stack;
	private SipProvider provider;
	private AuthenticationHelper authHelper;
	private String localIp;
	private int tcpPort;
	private int tlsPort;

	SipEngine(LinphoneCore core) {
		this.core = core;
	}

	private static synchronized void createFactories() {
		if (addressFactory == null) {
			try {
				// made here rather than by SipFactory, whose reflection may pick another class loader
				// than this one's (Robolectric's sandbox loads gov.nist, not javax.sip)
				headerFactory = new gov.nist.javax.sip.header.HeaderFactoryImpl();
				messageFactory = new gov.nist.javax.sip.message.MessageFactoryImpl();
				addressFactory = new gov.nist.javax.sip.address.AddressFactoryImpl();
			} catch (LinkageError e) {
				throw new IllegalStateException("jain-sip is not on the class path", e);
			}
		}
	}

	static AddressFactory addressFactory() {
		createFactories();
		return addressFactory;
	}

	static HeaderFactory headers() {
		createFactories();
		return headerFactory;
	}

	static MessageFactory messages() {
		createFactories();
		return messageFactory;
	}

	// ---------------------------------------------------------------- start and stop

	String localIp() {
		return localIp;
	}

	boolean isStarted() {
		return provider != null;
	}

	/** Opens the listening points that Transports asks for, on the address that reaches host. */
	void start(String towardsHost, LinphoneCore.Transports transports) throws SipException {
		if (isStarted()) {
			return;
		}
		// Unlike the linphone library, which can carry SIP over UDP, this stub can only listen on
		// TCP or TLS, so a Transports that sets only a UDP port fails to start here.
		if (transports.tcp == 0 && transports.tls == 0) {
			throw new SipException("Neither TCP nor TLS is enabled (UDP is not carried here)");
		}
		createFactories();
		localIp = localAddressTowards(towardsHost);
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "linphone-" + STACKS.incrementAndGet());
		properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", StackLog.class.getName());
		properties.setProperty("gov.nist.javax.sip.SERVER_LOGGER", MessageLog.class.getName());
		properties.setProperty("gov.nist.javax.sip.NETWORK_LAYER", SocketLayer.class.getName());
		properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
		properties.setProperty("gov.nist.javax.sip.CACHE_CLIENT_CONNECTIONS", "true");
		try {
			stack = new SipStackImpl(properties);
			((SocketLayer) ((SipStackImpl) stack).getNetworkLayer()).configure(core, this);
			if (transports.tcp != 0) {
				ListeningPoint tcp = stack.createListeningPoint(localIp, port(transports.tcp), ListeningPoint.TCP);
				tcpPort = tcp.getPort();
				provider = stack.createSipProvider(tcp);
			}
			if (transports.tls != 0) {
				ListeningPoint tls = stack.createListeningPoint(localIp, port(transports.tls), ListeningPoint.TLS);
				tlsPort = tls.getPort();
				if (provider == null) {
					provider = stack.createSipProvider(tls);
				} else {
					provider.addListeningPoint(tls);
				}
			}
			provider.addSipListener(this);
			authHelper = ((SipStackExt) stack).getAuthenticationHelper(new Accounts(), headerFactory);
			stack.start();
			core.log(LinphoneLogHandler.Info, "SIP stack listening on " + localIp
					+ (tcpPort > 0 ? " tcp:" + tcpPort : "") + (tlsPort > 0 ? " tls:" + tlsPort : ""), null);
		} catch (Exception e) {
			stop();
			throw e instanceof SipException ? (SipException) e : new SipException("Cannot listen on " + localIp, e);
		}
	}

	/**
	 * Waits (timeoutMs at most) for the final answers to the requests sent, e.g. the BYEs and
	 * unregistrations of a core that shuts down: a peer that has to answer on a connection
	 * already closed may take that for a fatal error (sipp exits on "Broken pipe").
	 */
	void awaitAnswers(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!unanswered.isEmpty() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	void stop() {
		unanswered.clear();
		if (stack != null) {
			stack.stop();
		}
		stack = null;
		provider = null;
		tcpPort = 0;
		tlsPort = 0;
		events.clear();
	}

	/** -1 asks for a random port: a free one is picked, as the library does. */
	private int port(int configured) throws IOException {
		if (configured > 0) {
			return configured;
		}
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(localIp))) {
			return probe.getLocalPort();
		}
	}

	private static String localAddressTowards(String host) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.connect(InetAddress.getByName(host), 5060);
			InetAddress local = socket.getLocalAddress();
			if (local != null && !local.isAnyLocalAddress()) {
				return local.getHostAddress();
			}
		} catch (IOException e) {
			// no route: the loopback address below
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	// ---------------------------------------------------------------- building requests

	/** The transport a request leaves on: the first Route's, else the Request-URI's, else TCP (or TLS). */
	String transportOf(Request request) {
		RouteHeader route = (RouteHeader) request.getHeader(RouteHeader.NAME);
		URI target = route != null ? route.getAddress().getURI() : request.getRequestURI();
		String transport = target instanceof SipURI ? ((SipURI) target).getTransportParam() : null;
		if (transport == null && target instanceof SipURI && ((SipURI) target).isSecure()) {
			transport = "tls";
		}
		if (transport == null) {
			transport = tcpPort > 0 ? "tcp" : "tls";
		}
		return transport.toLowerCase();
	}

	private int portFor(String transport) {
		return "tls".equals(transport) ? tlsPort : tcpPort;
	}

	ContactHeader contact(String user, String transport) {
		try {
			SipURI uri = addressFactory.createSipURI(user, localIp);
			uri.setPort(portFor(transport));
			uri.setTransportParam(transport);
			return headerFactory.createContactHeader(addressFactory.createAddress(uri));
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A request outside any dialog, sent through route (if any), with a Contact for From's user. */
	Request newRequest(String method, URI requestUri, Address from, Address to, String callId, long cseq,
			String route) throws SipException {
		try {
			Request request = messageFactory.createRequest(requestUri, method,
					callId != null ? headerFactory.createCallIdHeader(callId) : provider.getNewCallId(),
					headerFactory.createCSeqHeader(cseq, method),
					headerFactory.createFromHeader(from, LinphoneCall.newTag()),
					headerFactory.createToHeader(to, null), new ArrayList<ViaHeader>(),
					headerFactory.createMaxForwardsHeader(70));
			if (route != null) {
				Address routeAddress = addressFactory.createAddress(route.trim());
				((SipURI) routeAddress.getURI()).setLrParam();
				request.addHeader(headerFactory.createRouteHeader(routeAddress));
			}
			String transport = transportOf(request);
			request.addHeader(headerFactory.createViaHeader(localIp, portFor(transport), transport, null));
			String user = from.getURI() instanceof SipURI ? ((SipURI) from.getURI()).getUser() : null;
			request.addHeader(contact(user, transport));
			request.addHeader(headerFactory.createHeader("User-Agent", core.userAgent));
			request.addHeader(headerFactory.createAllowHeader(ALLOW));
			return request;
		} catch (ParseException | InvalidArgumentException e) {
			throw new SipException("Cannot build " + method, e);
		}
	}

	/** A request inside a dialog (BYE, re-INVITE, REFER, INFO, NOTIFY, SUBSCRIBE refresh). */
	Request newRequest(Dialog dialog, String method) throws SipException {
		Request request = dialog.createRequest(method);
		try {
			request.setHeader(headerFactory.createHeader("User-Agent", core.userAgent));
		} catch (ParseException e) {
			throw new SipException("Cannot build " + method, e);
		}
		if (!Request.BYE.equals(method) && !Request.INFO.equals(method)) {
			String user = ((SipURI) dialog.getLocalParty().getURI()).getUser();
			request.setHeader(contact(user, transportOf(request)));
		}
		return request;
	}

	static void setBody(Message message, String type, String subtype, String body) {
		try {
			ContentTypeHeader contentType = headers().createContentTypeHeader(type, subtype);
			message.setContent(body.getBytes(StandardCharsets.UTF_8), contentType);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static void addHeader(Message message, String name, String value) {
		try {
			message.addHeader(headers().createHeader(name, value));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad header " + name + ": " + value, e);
		}
	}

	// ---------------------------------------------------------------- sending

	ClientTransaction send(Request request, Owner owner) throws SipException {
		authHelper.setAuthenticationHeaders(request);
		ClientTransaction transaction = provider.getNewClientTransaction(request);
		transaction.setApplicationData(owner);
		unanswered.add(transaction);
		transaction.sendRequest();
		return transaction;
	}

	ClientTransaction send(Dialog dialog, Request request, Owner owner) throws SipException {
		ClientTransaction transaction = provider.getNewClientTransaction(request);
		transaction.setApplicationData(owner);
		unanswered.add(transaction);
		dialog.sendRequest(transaction);
		return transaction;
	}

	/** Answers a 401/407 with the matching LinphoneAuthInfo; null when that fails. */
	ClientTransaction authenticate(Response challenge, ClientTransaction failed, Owner owner) {
		try {
			ClientTransaction retry = authHelper.handleChallenge(challenge, failed, provider, 3600);
			retry.setApplicationData(owner);
			unanswered.add(retry);
			Dialog dialog = failed.getDialog();
			if (dialog != null && dialog.getState() == DialogState.CONFIRMED) {
				dialog.sendRequest(retry);
			} else {
				retry.sendRequest();
			}
			return retry;
		} catch (SipException | RuntimeException e) {
			core.log(LinphoneLogHandler.Warning, "cannot authenticate " + failed.getRequest().getMethod(), e);
			return null;
		}
	}

	void cancel(ClientTransaction invite) throws SipException {
		provider.getNewClientTransaction(invite.createCancel()).sendRequest();
	}

	ServerTransaction serverTransaction(RequestEvent event) {
		ServerTransaction transaction = event.getServerTransaction();
		if (transaction == null) {
			try {
				transaction = provider.getNewServerTransaction(event.getRequest());
			} catch (SipException e) {
				return null; // a retransmission of a request already being handled
			}
		}
		return transaction;
	}

	Response response(int status, Request request, String toTag) {
		try {
			Response response = messageFactory.createResponse(status, request);
			ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
			if (toTag != null && status > 100 && to.getTag() == null) {
				to.setTag(toTag);
			}
			String method = request.getMethod();
			boolean targetRefresh = Request.INVITE.equals(method) || Request.SUBSCRIBE.equals(method)
					|| Request.REFER.equals(method) || Request.NOTIFY.equals(method);
			if (targetRefresh && status > 100 && status < 300) {
				String user = ((SipURI) to.getAddress().getURI()).getUser();
				response.addHeader(contact(user != null ? user : "linphone", transportOfRequest(request)));
			}
			response.addHeader(headerFactory.createHeader("User-Agent", core.userAgent));
			return response;
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private String transportOfRequest(Request request) {
		ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
		String transport = via != null ? via.getTransport().toLowerCase() : "tcp";
		return portFor(transport) > 0 ? transport : (tcpPort > 0 ? "tcp" : "tls");
	}

	void respond(ServerTransaction transaction, Response response) {
		try {
			transaction.sendResponse(response);
		} catch (SipException | InvalidArgumentException | RuntimeException e) {
			core.log(LinphoneLogHandler.Warning, "cannot send " + response.getStatusCode(), e);
		}
	}

	void respond(ServerTransaction transaction, int status) {
		respond(transaction, response(status, transaction.getRequest(), LinphoneCall.newTag()));
	}

	// ---------------------------------------------------------------- reading messages

	/** The value of the first header called name (case-insensitive), or null. */
	static String headerValue(Message message, String name) {
		ListIterator<?> names = message.getHeaderNames();
		while (names.hasNext()) {
			String headerName = (String) names.next();
			if (headerName.equalsIgnoreCase(name)) {
				Header header = message.getHeader(headerName);
				String text = header.toString();
				return text.substring(text.indexOf(':') + 1).trim();
			}
		}
		return null;
	}

	static String body(Message message) {
		byte[] raw = message.getRawContent();
		return raw == null || raw.length == 0 ? null : new String(raw, StandardCharsets.UTF_8);
	}

	static String callId(Message message) {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	static long cseq(Message message) {
		return ((CSeqHeader) message.getHeader(CSeqHeader.NAME)).getSeqNumber();
	}

	static LinphoneAddress fromOf(Message message) {
		return new LinphoneAddress((Address) ((FromHeader) message.getHeader(FromHeader.NAME)).getAddress().clone());
	}

	static LinphoneAddress toOf(Message message) {
		return new LinphoneAddress((Address) ((ToHeader) message.getHeader(ToHeader.NAME)).getAddress().clone());
	}

	// ---------------------------------------------------------------- events from the stack

	/** The far end closed a TCP connection (jain-sip itself tells nobody): its registrations are gone. */
	static final class ConnectionClosed extends EventObject {
		final InetAddress address;
		final int port;

		ConnectionClosed(Object source, InetAddress address, int port) {
			super(source);
			this.address = address;
			this.port = port;
		}
	}

	EventObject poll() {
		return events.poll();
	}

	@Override
	public void processRequest(RequestEvent event) {
		events.add(event);
	}

	@Override
	public void processResponse(ResponseEvent event) {
		if (event.getResponse().getStatusCode() >= 200 && event.getClientTransaction() != null) {
			unanswered.remove(event.getClientTransaction());
		}
		events.add(event);
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		if (event.getClientTransaction() != null) {
			unanswered.remove(event.getClientTransaction());
		}
		events.add(event);
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		core.log(LinphoneLogHandler.Warning, "SIP connection error with " + event.getHost() + ":" + event.getPort()
				+ "/" + event.getTransport(), null);
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
		if (event.getClientTransaction() != null) {
			unanswered.remove(event.getClientTransaction());
		}
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	/** Digest credentials for jain-sip's AuthenticationHelper, from the core's LinphoneAuthInfos. */
	private final class Accounts implements AccountManager {
		@Override
		public UserCredentials getCredentials(ClientTransaction transaction, String realm) {
			String user = ((SipURI) ((FromHeader) transaction.getRequest().getHeader(FromHeader.NAME))
					.getAddress().getURI()).getUser();
			LinphoneAuthInfo info = core.findAuthInfo(realm, user);
			if (info == null) {
				return null;
			}
			return new UserCredentials() {
				@Override
				public String getUserName() {
					return info.username;
				}

				@Override
				public String getPassword() {
					return info.password;
				}

				@Override
				public String getSipDomain() {
					return info.domain != null ? info.domain : realm;
				}
			};
		}
	}

	// ---------------------------------------------------------------- sockets and logs for jain-sip

	/**
	 * jain-sip's sockets: plain TCP, and TLS that trusts the CAs of the core's root CA file
	 * (setRootCA) and checks the server name when setVerifyServerCN is on. Made by jain-sip by name.
	 */
	public static final class SocketLayer implements NetworkLayer {
		private SSLContext tls;
		private boolean verifyName;
		private SipEngine engine;

		public SocketLayer() {
		}

		void configure(LinphoneCore core, SipEngine engine) throws SipException {
			this.engine = engine;
			try {
				TrustManager[] trust;
				if (!core.verifyServerCertificates) {
					trust = new TrustManager[] {new TrustAll()};
				} else {
					KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
					store.load(null, null);
					if (core.rootCa != null && new java.io.File(core.rootCa).isFile()) {
						try (InputStream in = new FileInputStream(core.rootCa)) {
							int i = 0;
							for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
								store.setCertificateEntry("ca" + i++, certificate);
							}
						}
					}
					TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					factory.init(store.size() > 0 ? store : null);
					trust = factory.getTrustManagers();
				}
				tls = SSLContext.getInstance("TLS");
				tls.init(null, trust, null);
				verifyName = core.verifyServerCertificates && core.verifyServerCn;
			} catch (Exception e) {
				throw new SipException("Cannot set up TLS", e);
			}
		}

		@Override
		public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
			return new ServerSocket(port, backlog, address);
		}

		@Override
		public SSLServerSocket createSSLServerSocket(int port, int backlog, InetAddress address) throws IOException {
			return (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, backlog, address);
		}

		@Override
		public Socket createSocket(InetAddress address, int port) throws IOException {
			return new WatchedSocket(address, port, null, 0);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
			return new WatchedSocket(address, port, myAddress, 0);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress myAddress, int myPort) throws IOException {
			return new WatchedSocket(address, port, myAddress, myPort);
		}

		/** An outgoing TCP connection that tells the engine when the far end closes it. */
		private final class WatchedSocket extends Socket {
			private boolean closedSeen;

			WatchedSocket(InetAddress address, int port, InetAddress myAddress, int myPort) throws IOException {
				super(address, port, myAddress, myPort);
			}

			@Override
			public InputStream getInputStream() throws IOException {
				return new FilterInputStream(super.getInputStream()) {
					@Override
					public int read() throws IOException {
						return seen(super.read());
					}

					@Override
					public int read(byte[] buffer, int offset, int length) throws IOException {
						return seen(super.read(buffer, offset, length));
					}
				};
			}

			private int seen(int read) {
				if (read < 0 && !closedSeen && engine != null) {
					closedSeen = true;
					engine.events.add(new ConnectionClosed(engine, getInetAddress(), getPort()));
				}
				return read;
			}
		}

		@Override
		public SSLSocket createSSLSocket(InetAddress address, int port) throws IOException {
			return checked((SSLSocket) tls.getSocketFactory().createSocket(address, port));
		}

		@Override
		public SSLSocket createSSLSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
			return checked((SSLSocket) tls.getSocketFactory().createSocket(address, port, myAddress, 0));
		}

		private SSLSocket checked(SSLSocket socket) {
			if (verifyName) {
				SSLParameters parameters = socket.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				socket.setSSLParameters(parameters);
			}
			return socket;
		}

		@Override
		public DatagramSocket createDatagramSocket() throws SocketException {
			return new DatagramSocket();
		}

		@Override
		public DatagramSocket createDatagramSocket(int port, InetAddress address) throws SocketException {
			return new DatagramSocket(port, address);
		}

		@Override
		public void setSipStack(SipStackImpl sipStack) {
		}
	}

	/** With setVerifyServerCertificates(false) any server certificate is taken. */
	private static final class TrustAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/** jain-sip's own log, into the core's log. Made by jain-sip by name. */
	public static final class StackLog implements StackLogger {
		public StackLog() {
		}

		private static void log(int level, String message, Throwable e) {
			LinphoneCoreFactory.log(level, "jain-sip: " + message, e);
		}

		@Override
		public void logStackTrace() {
		}

		@Override
		public void logStackTrace(int traceLevel) {
		}

		@Override
		public int getLineCount() {
			return 0;
		}

		@Override
		public void logException(Throwable ex) {
			log(LinphoneLogHandler.Warning, String.valueOf(ex), ex);
		}

		@Override
		public void logDebug(String message) {
			log(LinphoneLogHandler.Trace, message, null);
		}

		@Override
		public void logDebug(String message, Exception ex) {
			log(LinphoneLogHandler.Trace, message, ex);
		}

		@Override
		public void logTrace(String message) {
			log(LinphoneLogHandler.Trace, message, null);
		}

		@Override
		public void logFatalError(String message) {
			log(LinphoneLogHandler.Fatal, message, null);
		}

		@Override
		public void logError(String message) {
			log(LinphoneLogHandler.Error, message, null);
		}

		/** A connection the far end closed is no fault of this side: a warning, without the trace. */
		@Override
		public void logError(String message, Exception ex) {
			if (ex instanceof IOException) {
				log(LinphoneLogHandler.Warning, message + ": " + ex, null);
			} else {
				log(LinphoneLogHandler.Error, message, ex);
			}
		}

		/** jain-sip warns of settings it falls back on (TLS key stores...): details, not faults. */
		@Override
		public void logWarning(String message) {
			log(LinphoneLogHandler.Debug, message, null);
		}

		@Override
		public void logInfo(String message) {
			log(LinphoneLogHandler.Debug, message, null);
		}

		/** Warnings and errors; in debug mode the SIP messages too (MessageLog), not jain-sip's inner details. */
		@Override
		public boolean isLoggingEnabled() {
			return true;
		}

		@Override
		public boolean isLoggingEnabled(int logLevel) {
			return logLevel <= TRACE_WARN || LinphoneCoreFactory.debugEnabled && logLevel <= TRACE_MESSAGES;
		}

		@Override
		public void disableLogging() {
		}

		@Override
		public void enableLogging() {
		}

		@Override
		public void setBuildTimeStamp(String buildTimeStamp) {
		}

		@Override
		public void setStackProperties(Properties stackProperties) {
		}

		@Override
		public String getLoggerName() {
			return "jain-sip";
		}
	}

	/** Every SIP message sent or received, into the core's log in debug mode. Made by jain-sip by name. */
	public static final class MessageLog implements ServerLogger {
		public MessageLog() {
		}

		private static void log(SIPMessage message, String from, String to, boolean sender) {
			if (LinphoneCoreFactory.debugEnabled) {
				LinphoneCoreFactory.log(LinphoneLogHandler.Debug, (sender ? "sent to " + to : "received from " + from)
						+ ":\n" + message.encode(), null);
			}
		}

		@Override
		public void closeLogFile() {
		}

		@Override
		public void logMessage(SIPMessage message, String from, String to, boolean sender, long time) {
			log(message, from, to, sender);
		}

		@Override
		public void logMessage(SIPMessage message, String from, String to, String status, boolean sender, long time) {
			log(message, from, to, sender);
		}

		@Override
		public void logMessage(SIPMessage message, String from, String to, String status, boolean sender) {
			log(message, from, to, sender);
		}

		@Override
		public void logException(Exception ex) {
			LinphoneCoreFactory.log(LinphoneLogHandler.Warning, "jain-sip: " + ex, ex);
		}

		@Override
		public void setStackProperties(Properties stackProperties) {
		}

		@Override
		public void setSipStack(SipStack sipStack) {
		}
	}
}
