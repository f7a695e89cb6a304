/*
 * Manages one XMPP-over-TCP connection as a process-wide singleton, driving it through a state
 * machine and telling registered listeners and the app about each state change. The public calls
 * connect, disconnect, instantDisconnect and waitForNetwork go through changeState, which, under
 * the instance lock, picks an action from the current and the wanted state. tryToConnect builds or
 * reuses the connection, connects and logs in; on failure it schedules a retry on a background
 * handler thread, which calls tryToConnect again. The state field is written only in
 * setStateWithMessage, which calls the matching listener callbacks, stores the state and sends a
 * local broadcast. Outgoing stanzas that cannot be sent are handed to the resend manager.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.okhttp.internal.tls.OkHostnameVerifier;
import com.welsanor.messaging.common.Messaging;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.ReflectionDebuggerFactory;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Handles the XMPP connection setup and its state, based on the
 * Smack XMPPTCPConnection class.
 */
public class XmppConnectionManager {

    /**
     * Read only when createConnection builds a configuration, so a change through setPort2 affects
     * only connections built afterwards.
     */
    public static int defaultPort = 5222;

	private static final String TAG = "ahv";

	static {
		// enable last activity
		LastActivityManager.setEnabledPerDefault(true);

		// set default packet reply timeout to 60 seconds
		SmackConfiguration.setDefaultPacketReplyTimeout(60000);

		// Classes named here are skipped when Smack initialises; the Smack ReconnectionManager is
		// among them, and retries are driven by scheduleReconnect.
		SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smackx.hoxt.HOXTManager");
		SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smack.ReconnectionManager");

		SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smackx.json");
		SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smackx.gcm");
		SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smackx.xdata.XDataManager");
		SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smackx.xdatalayout.XDataLayoutManager");
		SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smackx.xdatavalidation.XDataValidationManager");

		SmackConfiguration.DEBUG = false;

		// smack debugger
		ReflectionDebuggerFactory.setDebuggerClass(SmackLogDebugger.class);
		// When Smack creates a debugger, this factory instantiates SmackLogDebugger by reflection,
		// which writes into the app log under the SMACK tag.
		SmackConfiguration.setDebuggerFactory(new ReflectionDebuggerFactory());
	}

	/**
	 * Started by startConnection; while it is alive, stopConnection does nothing.
	 */
	private Thread connectThread;

	/**
	 * Started by stopConnection; while it is alive, startConnection does nothing.
	 */
	private Thread disconnectThread;

	/**
	 * The copy-on-write set ignores duplicate adds. Iteration in setStateWithMessage runs over a
	 * snapshot, so adding a listener meanwhile does not disturb it.
	 */
	private final Set<ConnectionListenerBase> listeners = new CopyOnWriteArraySet<ConnectionListenerBase>();

	/**
	 * Partial wake lock held by changeState while a transition runs, so the CPU stays awake during
	 * a synchronous connect or disconnect.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Bound to the thread started in the constructor; it runs the delayed reconnectRunnable posted
	 * by scheduleReconnect.
	 */
	private Handler handler;

	/**
	 * Null until setLooper is called; volatile, so a handler set there is seen by other threads
	 * calling getConnectionHandler.
	 */
	private volatile ConnectionHandler connectionHandler;

	private Context context;

	private static XmppConnectionManager instance;

	/**
	 * Set only after a successful connect and login in tryToConnect and not cleared anywhere in
	 * this class, so it can refer to a disconnected connection.
	 */
	private XMPPTCPConnection connection = null;

	private ConnectionState state = ConnectionState.Disconnected;

	/**
	 * True from a completed Connected notification until the next Disconnected or
	 * InstantDisconnected one; decides whether listeners get onDisconnected.
	 */
	private boolean wasConnected = false;

	private XMPPTCPConnectionConfiguration connectionConfig;

	/**
	 * Counts consecutive tries since the last successful login; scheduleReconnect picks its delay
	 * from it, and tryToConnect resets it to zero.
	 */
	private int reconnectAttempts;

	private ResendManager resendManager;

	private volatile Looper looper;

	/**
	 * Posted with a delay by scheduleReconnect. It calls tryToConnect directly on the handler
	 * thread, outside changeState and its wake lock.
	 */
	private final Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			Logger2.b("scheduleReconnect: calling tryToConnect");
			tryToConnect();
		}
	};

	/**
	 * changeState throws IllegalStateException when the current state is Connecting or
	 * Disconnecting; those states and WaitingForRetry are only set internally.
	 */
	public enum ConnectionState {
		Connected, Connecting, Disconnecting, Disconnected, InstantDisconnected, WaitingForNetwork, WaitingForRetry;

		@Override
		public String toString() {
			// Display labels: WaitingForRetry shows as Reconnecting, WaitingForNetwork as No
			// network, and both disconnected states share one label.
			switch (this) {
			case Connecting:
				return "Connecting";
			case Disconnecting:
				return "Disconnecting";
			case Connected:
				return "Connected";
			case WaitingForRetry:
				return "Reconnecting";
			case WaitingForNetwork:
				return "No network";
			case Disconnected:
			case InstantDisconnected:
				return "Disconnected";
			default:
				return "Unknown";
			}
		}
	};

	/**
	 * Starts a dedicated handler thread for reconnect scheduling and registers two built-in
	 * listeners, one for connection events and one for ping failures.
	 */
	private XmppConnectionManager(Context context) {
		this.context = context;

		HandlerThread thread = new HandlerThread("MyHandlerThread");
		thread.start();
		handler = new Handler(thread.getLooper());
		resendManager = new ResendManager(context);

		// create wakeLock for connection state change
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppConnectionUtils");

		// add connection listener
		addListener(new ConnectionEventHandler(context));
		addListener(new PingFailureHandler(context));
	}

	/**
	 * Lazily creates the single instance and keeps the application context rather than the one
	 * passed in; later calls ignore their argument.
	 */
	public static XmppConnectionManager getInstance(Context context) {
		if (instance == null) {
			instance = new XmppConnectionManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Adds a listener that listens to connectivity events.
	 * 
	 * <p>
	 * A custom ConnectionListener can for example be registered by calling <code>getInstance().addListener(listener)</code> .
	 * </p>
	 * 
	 * @param listener
	 *          A ConnectionListener
	 */
	public void addListener(ConnectionListenerBase listener) {
		listeners.add(listener);
	}

	/**
	 * Creates an XMPPConnection object.
	 * 
	 * @return a new connection
	 */
	private ResendXmppConnection createConnection() {
		// if server name is empty, use the host name as server name
		if (getServerName(context).length() < 1) {
			// An empty server name falls back to the stored host and is written back to
			// preferences, so later builds find it set.
			setServerName(getHost(context), context);
		}

		// Providers are registered again on every connection build; adding the same element name
		// and namespace replaces the earlier provider.
		registerProviders();

		XMPPTCPConnectionConfiguration.Builder connectionConfigBuilder = XMPPTCPConnectionConfiguration.builder();

		// setup certificate check
		try {
			final X509TrustManager defaultTrustManager = getDefaultTrustManager();
			X509TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					// The leaf certificate's serial number, as a decimal string, is the preference
					// key for a stored acceptance flag.
					String certSerialNum = chain[0].getSerialNumber().toString();

					// Check preferences to see if the certificate was accepted
					boolean isAccepted = preferences.getBoolean(certSerialNum, false);

					// A certificate marked as accepted in preferences passes without a chain or
					// validity check. Otherwise the platform default trust manager decides, and it
					// throws CertificateException if it rejects the chain.
					if (isAccepted) {
						return;
					}

					// check whether the certificate chain is trusted and valid, if it is not a CertificateException will be thrown
					defaultTrustManager.checkServerTrusted(chain, authType);
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return defaultTrustManager.getAcceptedIssuers();
				}
			};

			SSLContext sc = SSLContext.getInstance("TLS");
			// Only the custom trust manager is installed in this TLS context, which the
			// configuration below hands to Smack.
			sc.init(null, new TrustManager[] { tm }, new SecureRandom());
			connectionConfigBuilder.setCustomSSLContext(sc);
		} catch (NoSuchAlgorithmException e) {
			// Any of the three setup failures leaves createConnection as an IllegalStateException.
			throw new IllegalStateException(e);
		} catch (KeyManagementException e) {
			throw new IllegalStateException(e);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}

		// setup host name check, i.e. whether the certificate is issued for the configured host
		HostnameVerifier hnv = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				// The hostname Smack passes in is ignored; the certificate is checked against the
				// host stored in preferences.
				return OkHostnameVerifier.INSTANCE.verify(getHost(context), session);
			}
		};

		// Takes the service name and host from preferences, requires TLS, turns compression off
		// and takes sockets from KeepAliveSocketFactory. The result is kept in connectionConfig,
		// where tryToConnect compares credentials against it.
		connectionConfig = connectionConfigBuilder
		    .setServiceName(getServerName(context))
		    .setUsernameAndPassword("fakeUsername", "fakePassword")
		    .setPort(defaultPort)
		    .setHost(getHost(context))
		    // force compression off
		    .setCompressionEnabled(false)
		    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
		    .setSocketFactory(KeepAliveSocketFactory.getInstance())
		    .setHostnameVerifier(hnv)
		    .build();

		// prevent smack's built in reconnection mechanism
		ReconnectionManager.setEnabledPerDefault(false);

		// Each rebuilt connection is handed the same ResendManager instance created in the
		// constructor.
		ResendXmppConnection mConnection = new ResendXmppConnection(connectionConfig, resendManager);

		return mConnection;
	}

	public XMPPTCPConnectionConfiguration getConnectionConfig() {
		return connectionConfig;
	}

	/**
	 * Initialising with a null KeyStore makes the factory use the platform's default trusted
	 * certificates; the first X509TrustManager it offers is returned.
	 */
	private static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager t : tmf.getTrustManagers()) {
			if (t instanceof X509TrustManager) {
				return (X509TrustManager) t;
			}
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	/**
	 * Registers extension parsers keyed by element name and namespace. Most use the app's own
	 * namespace, and MUCUserProvider is registered for the x element under two namespaces: direct
	 * and mediated invites.
	 */
	public static void registerProviders() {
		// register providers here
		ProviderManager.addExtensionProvider("command", "http://www.welsanor.com/im", new CommandExtensionProvider());
		ProviderManager.addExtensionProvider("screensharing", "http://www.welsanor.com/im", new ScreenSharingProvider());
		ProviderManager.addExtensionProvider("avatar", "http://www.welsanor.com/im", new AvatarExtensionProvider());
		ProviderManager.addExtensionProvider("group", "http://www.welsanor.com/im", new GroupMembershipProvider());
		ProviderManager.addExtensionProvider("block", "http://www.welsanor.com/im", new BlockExtensionProvider());
		ProviderManager.addExtensionProvider("kick", "http://www.welsanor.com/im", new KickProvider());
		ProviderManager.addExtensionProvider("kicked", "http://www.welsanor.com/im", new KickedProvider());
		ProviderManager.addExtensionProvider("title", "http://www.welsanor.com/im", new TitleProvider());
		ProviderManager.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
		ProviderManager.addExtensionProvider("hotline", "http://www.welsanor.com/im", new HotlineProvider());

		DeliveryReceiptRequest deliveryReceiptRequest = new DeliveryReceiptRequest();
		ProviderManager.addExtensionProvider("request", deliveryReceiptRequest.getNamespace(), new DeliveryReceiptRequest.Provider());

		ProviderManager.addExtensionProvider("attachment", "http://www.welsanor.com/im", new FileAttachmentProvider());
		ProviderManager.addExtensionProvider("view-conversation", "http://www.welsanor.com/im", new ViewConversationProvider());

		// providers for read-message provider, delivered status,...
		ProviderManager.addExtensionProvider(ReadConversationExtension.Companion.getElementNameKey(), "http://www.welsanor.com/im", new MessageStatusProvider());

		// register message - reply-to extension provider
		ProviderManager.addExtensionProvider("reply-to", "http://www.welsanor.com/im", new ReplyToProvider());

		// register message - outgoing extension provider
		ProviderManager.addExtensionProvider("outgoing", "http://www.welsanor.com/im", new OutgoingProvider());

		// register MUC - direct invite extension provider
		ProviderManager.addExtensionProvider("x", "https://jabber.org/protocol/muc#user", new MUCUserProvider());

		// register MUC - mediated invite extension provider
		ProviderManager.addExtensionProvider("x", "jabber:x:conference", new MUCUserProvider());

		// register group extension provider
		ProviderManager.addExtensionProvider("muc", "http://www.welsanor.com/im", new MucProvider());
	}

	/**
	 * Get the XMPPTCPConnection. Returns null if non existent.
	 * 
	 * @return XMPPTCPConnection
	 */
	public XMPPConnection getConnection() {
		return connection;
	}


	/**
	 * Changes the port for connections created afterwards; an existing connection keeps its port.
	 */
	public static void setPort2(int port) {
		defaultPort = port;
	}
	/**
	 * Returns the empty string when nothing is stored, and createConnection then substitutes the
	 * host.
	 */
	public static String getServerName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("pref.xmpp.server.name.key", "");
	}

	public static void setServerName(String serverName, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// the next getServerName sees the new value.
		editor.putString("pref.xmpp.server.name.key", serverName).apply();
	}

    public static void setHost(String host, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref.xmpp.host.key", host).apply();
    }
	/**
	 * Returns the empty string when no host is stored.
	 */
	public static String getHost(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("pref.xmpp.host.key", "");
	}

	/**
	 * Return the current ConnectionState
	 * 
	 * @return ConnectionState
	 */
	public ConnectionState getState() {
		return state;
	}

	/**
	 * Returns whether the current state is Connected.
	 * 
	 * @return boolean isConnected
	 */
	public boolean isConnected() {
		return getState() == ConnectionState.Connected;
	}

	/**
	 * Schedules a reconnect.
	 * <p>
	 * After 60 tries, the delay grows with every tried reconnect.
	 * </p>
	 */
	private void scheduleReconnect() {
		// Listeners get onPause through this state change before the retry is queued.
		setState(ConnectionState.WaitingForRetry);

		// remove existing tasks in the queue
		handler.removeCallbacks(reconnectRunnable);

		// Delay in seconds is 10 while the counter is 0 to 60, then (int)((counter - 61)^1.2) *
		// 10, capped at 1800. A counter of 71 gives 10^1.2 ≈ 15.8, truncated to 15, so 150
		// seconds; from a counter of 137 on, the cap applies.
		int delay = 10;

		if (reconnectAttempts > 60) {
			delay = Math.min((int) Math.pow(reconnectAttempts - 60 - 1, 1.2) * 10, 1800);
		}

		// Incremented after the delay is computed, so the next call uses the new value; only a
		// successful login in tryToConnect resets it.
		reconnectAttempts++;
		Logger2.b("scheduleReconnect: scheduling reconnect in " + delay + " seconds");
		// Converted to milliseconds for postDelayed; the runnable then runs on the handler thread.
		handler.postDelayed(reconnectRunnable, delay * 1000);
	}

	/**
	 * Takes action according to the new state.
	 * <p>
	 * It calls the listeners with as well as executing stuff for the corresponding new State.
	 * </p>
	 * 
	 * @param newState
	 *          The new state which is about to be set.
	 */
	private void setState(final ConnectionState newState) {
		setStateWithMessage(newState, "");
	}

	/**
	 * Calls the listener callbacks for the new state while holding the listeners lock, then stores
	 * the state and broadcasts it. A null message becomes empty, so onError never receives null.
	 */
	private void setStateWithMessage(final ConnectionState newState, String message) {
		Logger2.b("newState(): newState=" + newState);
		if (message == null) {
			message = "";
		}

		synchronized (listeners) {
			switch (newState) {
			case Disconnecting:
				for (ConnectionListenerBase l : listeners) {
					l.onStop();
				}
				break;
			case Connecting:
				for (ConnectionListenerBase l : listeners) {
					l.onStart();
				}
				break;
			case Connected:
				for (ConnectionListenerBase l : listeners) {
					try {
						// If a listener reports the connection as not connected, the remaining
						// listeners are skipped and a retry is scheduled, which sets and
						// broadcasts WaitingForRetry. The return then skips storing Connected and
						// its broadcast.
						l.onConnected(connection);
					} catch (SmackException.NotConnectedException e) {
						Logger2.d("newState", e);
						scheduleReconnect();
						return;
					}
				}
				// Set only after every listener accepted the connection, so a later onDisconnected
				// follows a completed round of onConnected calls.
				wasConnected = true;
				break;
			case WaitingForRetry:
				for (ConnectionListenerBase l : listeners) {
					l.onPause();
				}
				break;
			case InstantDisconnected:
			case Disconnected:
				for (ConnectionListenerBase l : listeners) {
					// Every listener gets onError with the message, which is empty for plain
					// disconnects; onDisconnected is added only when a connection exists and
					// wasConnected is true.
					l.onError(message);
					if (connection != null) {
						if (wasConnected) {
							l.onDisconnected(connection);
						}
					}
				}
				wasConnected = false;
                // The domain list held by the messaging singleton is cleared on every disconnected
                // state, even when no connection ever existed.
                Messaging.getInstance().getDomains().clear();
				break;
			case WaitingForNetwork:
				for (ConnectionListenerBase l : listeners) {
					l.onResume();
				}
				break;
			}
		}

		// Stored after the callbacks, so a listener calling getState during its callback still
		// sees the previous state.
		state = newState;

		// Inform the app about the service's current state
		Intent broadcastIntent = new Intent("xmppStateResult");
		// The enum value goes in as a Serializable extra, read back under the xmppState key by
		// receivers of the local xmppStateResult broadcast.
		broadcastIntent.putExtra("xmppState", newState);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}

	/**
	 * Change the XMPP connection state.
	 * <p>
	 * This is the main entry point to change the state. It setups a state machine behind the scences.
	 * </p>
	 * 
	 * @param desiredState
	 *          The desired target state.
	 */
	private synchronized void changeState(ConnectionState desiredState) {

		// Shares the instance lock with tryToConnect and disconnectConnection, so a requested
		// change waits for a running connect attempt to finish.
		Logger2.b("changeState: mState=" + state + ", desiredState=" + desiredState);
		// The wake lock covers the whole transition, including a synchronous connect and login.
		wakeLock.acquire();

		switch (state) {
		// From Connected, a plain disconnect closes gracefully. InstantDisconnected and
		// WaitingForNetwork shut down at once, pass through Disconnected and then settle in the
		// wanted state.
		case Connected:
			switch (desiredState) {
			case Connected:
				break;
			case Disconnected:
				disconnectConnection(false);
				break;
			case InstantDisconnected:
			case WaitingForNetwork:
				disconnectConnection(true);
				setState(desiredState);
				break;
			// The public methods never request Connecting, Disconnecting or WaitingForRetry, so
			// this throw is reached only through an unexpected pair.
			default:
				throw new IllegalStateException();
			}
			break;
		case Disconnected:
		case InstantDisconnected:
			switch (desiredState) {
			case Connected:
				// The connect runs synchronously on the caller's thread; startConnection moves it
				// onto its own thread.
				tryToConnect();
				break;
			case Disconnected:
			case InstantDisconnected:
				break;
			case WaitingForNetwork:
				setState(ConnectionState.WaitingForNetwork);
				break;
			default:
				throw new IllegalStateException();
			}
			break;
		case WaitingForNetwork:
			switch (desiredState) {
			case Connected:
				tryToConnect();
				break;
			case Disconnected:
			case InstantDisconnected:
				// Only the state and the listeners change here; no shutdown is issued.
				setState(desiredState);
				break;
			case WaitingForNetwork:
				break;
			default:
				throw new IllegalStateException();
			}
			break;
		case WaitingForRetry:
			switch (desiredState) {
			case Connected:
				// A retry is already pending on the handler, so a connect request adds nothing.
				break;
			case Disconnected:
			case InstantDisconnected:
				Logger2.b("Removing Reconnect runnable");
				setState(desiredState);
				// Removing the pending retry stops reconnectRunnable from connecting again after a
				// disconnect was requested.
				handler.removeCallbacks(reconnectRunnable);
				break;
			case WaitingForNetwork:
				// The pending retry is kept; when it fires, tryToConnect checks the network again
				// and returns to WaitingForNetwork if it is still down.
				setState(ConnectionState.WaitingForNetwork);
				break;
			default:
				throw new IllegalStateException();
			}
			break;
		default:
			// Reached when the current state is Connecting or Disconnecting.
			throw new IllegalStateException("changeState: Unknown state change combination. mState=" + state + ", desiredState=" + desiredState);
		}
		wakeLock.release();
	}

	/**
	 * Try to establish a connection to the XMPP server.
	 * <p>
	 * Called by <code>changeState</code> as the connection should be tried to establish.
	 * </p>
	 */
	private synchronized void tryToConnect() {
		// Returning at once when already connected also covers a retry that fires after another
		// connect succeeded.
		if (isConnected()) {
			Logger2.b("tryToConnect: already connected, nothing to do here");
			return;
		}

		// We are only connecting if there is a data connection available
		if (!NetworkUtils.isNetworkAvailable(context)) {
			Logger2.b("tryToConnect: no data connection available");
			// Without a network it parks in WaitingForNetwork and schedules no retry; a later
			// connect request starts a new attempt.
			setState(ConnectionState.WaitingForNetwork);
			return;
		}

		setState(ConnectionState.Connecting);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Credentials are read on every attempt, so changed stored credentials take effect on the
		// next try.
		String username = preferences.getString("com.welsanor.messaging.pref.xmpp.username", "");
		String password = preferences.getString("com.welsanor.messaging.pref.xmpp.auth.password", "");

		// get xmpp connection
		XMPPTCPConnection curConnection = connection;
		// A new connection is built when none exists or the configuration's credentials differ
		// from the stored ones; otherwise the previous connection object is reused.
		if (curConnection == null || !connectionConfig.getUsername().equals(username) || !connectionConfig.getPassword().equals(password)) {
			curConnection = createConnection();
		}

		// Try to connect
		try {
			Logger2.b("tryToConnect: connect");
			// Any connect failure is only logged, with the failed hosts listed for a
			// ConnectionException, and leads to a scheduled retry.
			curConnection.connect();
		} catch (Exception e) {
			Logger2.b("tryToConnect: Exception from connect()", e);
			// show a detailed list of the errors (if exists)
			if (e instanceof SmackException.ConnectionException) {
				SmackException.ConnectionException ce = (SmackException.ConnectionException) e;
				String message = "The following host's failed to connect to:";
				for (HostAddress address : ce.getFailedAddresses()) {
					message = message + " " + address;
				}
				Logger2.b("tryToConnect: " + message);
			}

			scheduleReconnect();
			return;
		}

		// Login with username/password if needed
		if (!curConnection.isAuthenticated()) {
			try {
				// Lowers this connection's reply timeout to 30 seconds, from the 60-second default
				// set in the static block, before logging in.
				curConnection.setPacketReplyTimeout(30000);
				curConnection.login(username, password, Messaging.getInstance().getResource(context));
			} catch (SmackException.NoResponseException e) {
				// A login timeout is handled like a transient failure: the connection is shut down
				// at once and a retry is scheduled.
				Logger2.b("tryToConnect: NoResponseException. Scheduling reconnect.");
				curConnection.instantShutdown();
				scheduleReconnect();
				return;
			} catch (Exception e) {
				// Any other login failure ends in Disconnected with no retry, and its text is
				// passed to each listener's onError.
				Logger2.b("tryToConnect: login failed. New State: Disconnected", e);
				curConnection.instantShutdown();
				setStateWithMessage(ConnectionState.Disconnected, e.getLocalizedMessage());
				return;
			}
		}

		// Only reached after connect and login succeed; resetting the counter means the next
		// failure waits 10 seconds again.
		connection = curConnection;
		reconnectAttempts = 0;
		setState(ConnectionState.Connected);
		Logger2.b("tryToConnect: successfully connected \\o/ to host " + connection.getHost());
	}

	/**
	 * Disconnect the connection.
	 * 
	 * @param instant
	 *          Indicates whether the connection shall be closed regularly (false) or instant (true).
	 */
	private synchronized void disconnectConnection(boolean instant) {
		// With no connection nothing happens and the state is left as it was. With an existing but
		// closed connection only Disconnected is set, without the Disconnecting callbacks.
		if (connection != null) {
			if (connection.isConnected()) {
				setState(ConnectionState.Disconnecting);
				Logger2.b("disconnectConnection: disconnect start. instant=" + instant);
				// instantShutdown closes the socket without the graceful stream close that
				// disconnect performs.
				if (instant) {
					connection.instantShutdown();
				} else {
					connection.disconnect();
				}
				Logger2.b("disconnectConnection: disconnect stop");
			}
			setState(ConnectionState.Disconnected);
		}
	}

	/**
	 * Changes state to connect.
	 */
	public void connect() {
		changeState(ConnectionState.Connected);
	}

	/**
	 * Changes state to disconnect.
	 */
	public void disconnect() {
		changeState(ConnectionState.Disconnected);
	}

	/**
	 * Changes state to instant disconnect.
	 */
	public void instantDisconnect() {
		changeState(ConnectionState.InstantDisconnected);
	}

	/**
	 * Changes state to Wait for the network.
	 */
	public void waitForNetwork() {
		changeState(ConnectionState.WaitingForNetwork);
	}

	/**
	 * Stops the connection and restarts it afterwards.
	 */
	public void reconnect() {
		// Both steps run synchronously on the caller's thread; from WaitingForRetry, the
		// disconnect also cancels the pending retry.
		disconnect();
		connect();
	}

	/**
	 * Check whether the XMPP server is reachable. Uses ping to do that.
	 * 
	 * @return boolean Indicates whether the server can be reached or not.
	 */
	public boolean isServerReachable() {

		Logger2.b("fastPingServer() before checking mConnection is null");

		// No connection yet counts as unreachable.
		if (connection == null) {
			return false;
		}

		Logger2.b("fastPingServer() after checking mConnection is null");

		final PingManager pingManager = PingManager.getInstanceFor(connection);

		Logger2.b("fastPingServer() after ping manager");

		try {
			Logger2.b("fastPingServer() return pingMyServer");

			// Passing false keeps ping-failure listeners from being notified; the call waits at
			// most 1500 ms for the reply.
			return pingManager.pingMyServer(false, (long) 1500);

		} catch (SmackException.NotConnectedException e) {
			Logger2.b("fastPingServer() notConnectedException return false");

			return false;
		}

	}

	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	/**
	 * Set looper for this XmppConnectionUtils.
	 * 
	 * @param looper
	 *          A Looper.
	 */
	public void setLooper(Looper looper) {
		this.looper = looper;
		// Getting a non-null getConnectionHandler requires this call first; each call replaces the
		// handler with one bound to the new looper.
		this.connectionHandler = new ConnectionHandler(this.looper);
	}

	/**
	 * Quit the looper.
	 */
	public void quitLooper() {
		if (this.looper != null) {
			// Quitting ends the looper's loop, so the handler bound to it stops receiving
			// messages.
			this.looper.quit();
		}
	}

	/**
	 * Starts the connecting process of the XMPP Connection to the server.
	 */
	public synchronized void startConnection() {
		// Skipped while a stop thread is still running. A start thread that is still alive does
		// not block another start.
		if (disconnectThread != null && disconnectThread.isAlive()) {
			Logger2.b("Not handling onStartConnection because stopConnectionThread is alive");
			return;
		}

		// Runs connect on a new thread, so the caller is not blocked by the synchronous connect
		// and login.
		connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		});
		connectThread.setName("startConnectionThread");
		connectThread.start();
	}

	/**
	 * Stops the connecting process of the XMPP Connection to the server.
	 */
	public synchronized void stopConnection() {
		// Skipped while a start thread is still alive, so a stop request made during that time is
		// dropped, not queued.
		if (connectThread != null && connectThread.isAlive()) {
			Logger2.b("Not handling onStopConnection because startConnectionThread is alive");
			return;
		}

		// Uses instant disconnect, so the stream is not closed gracefully.
		disconnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				instantDisconnect();
			}
		});
		disconnectThread.setName("stopConnectionThread");
		disconnectThread.start();
	}

	/**
	 * A customized Handler class for the XMPP connection.
	 */
	public final class ConnectionHandler extends Handler {

		public ConnectionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(android.os.Message msg) {

			// msg.obj must be non-null; its string form selects the event, and unknown strings are
			// ignored.
			String eventString = msg.obj.toString();

			if (eventString.equals("XmppConnectionUtils.NETWORK_TYPE_CHANGED")) {
				// A queued message whose what equals this string's hashCode means a newer copy of
				// the event is pending, so this one is dropped and the later copy is handled.
				if (hasMessages("XmppConnectionUtils.NETWORK_TYPE_CHANGED".hashCode())) {
					Logger2.b("Not handling onNetworkTypeChanged because the it's already in the queue");
				} else {
					// A network type change forces an instant disconnect only when a ping to the
					// server fails; a working connection is kept.
					if (XmppConnectionManager.this.isServerReachable()) {
						Logger2.b("Not issuing instantDisconnect as result of NETWORK_TYPE_CHANGED, because connection already available");
					} else {
						Logger2.b("instantDisconnect()");
						XmppConnectionManager.this.instantDisconnect();
					}
				}
			} else if (eventString.equals("XmppConnectionUtils.NETWORK_CONNECTED")) {
				if (hasMessages("XmppConnectionUtils.NETWORK_CONNECTED".hashCode())) {
					Logger2.b("Not handling onNetworkConnected because the it's already in the queue");
				} else {
					Logger2.b("connect()");
					// connect goes through changeState, so this looper thread is blocked until the
					// attempt ends.
					XmppConnectionManager.this.connect();
				}
			} else if (eventString.equals("XmppConnectionUtils.NETWORK_DISCONNECTED")) {
				if (hasMessages("XmppConnectionUtils.NETWORK_DISCONNECTED".hashCode())) {
					Logger2.b("Not handling onNetworkConnected because the it's already in the queue");
				} else {
					Logger2.b("networkDisconnected()");
					// Moves to WaitingForNetwork, which from Connected shuts the connection down
					// at once.
					XmppConnectionManager.this.waitForNetwork();
				}
			}
		}
	}

    /**
     * Sends directly when possible. A stanza for a group chat that is not yet joined, a missing
     * connection or a NotConnectedException each hand the stanza to resendPacket instead.
     */
    public void sendPacket(final Stanza packet, MultiUserChat mChat) {
        if (XmppConnectionManager.this.getConnection() != null) {
            try {
                if(mChat != null) {
                    if(!mChat.isJoined()) {
                        Logger2.b("Trying to send packet to muc "+mChat.getRoom()+" when the muc is not joined yet");
                        Logger2.b("Adding to resend manager.");
                        XmppConnectionManager.this.resendPacket(packet);
                    } else {
                        XmppConnectionManager.this.getConnection().sendPacket(packet);
                        Logger2.b("muc message successfully sent");
                    }
                } else {
                    Logger2.b("packet id of message about to send = " + packet.getStanzaId());
                    XmppConnectionManager.this.getConnection().sendPacket(packet);
                    Logger2.b("message successfully sent");
                }
                Logger2.b("Message was sent to " + XmppConnectionManager.this.getConnection().getHost());
            } catch (SmackException.NotConnectedException e) {
                Logger2.b("Send packet while connection is not connected. Should be handled");
                XmppConnectionManager.this.resendPacket(packet);
            }
        } else {
            Logger2.b("Trying to send packet when connection is null");
            Logger2.b("Adding to resend manager.");
            XmppConnectionManager.this.resendPacket(packet);
        }
    }

    public void resendPacket(Stanza packet) {
        Logger2.b("Resending packetId = " + packet.getStanzaId());
        Logger2.b("XML = " + packet.toXML().toString());
        OutgoingExtension outgoing = (OutgoingExtension) packet.getExtension("outgoing", "http://www.welsanor.com/im");
        // Queues only a Message that has a stanza id, is not already held by the resend manager
        // under that id and outgoing flag, and carries no delivery receipt. Otherwise the four
        // tests are logged and the stanza is not queued.
        if (!(packet instanceof Message) || packet.getStanzaId() == null || XmppConnectionManager.this.resendManager.containsMessage(packet.getPacketID(), outgoing != null) || packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE) != null) {
            Logger2.b("packet instanceof Message == "+(packet instanceof Message));
            Logger2.b("packet.getStanzaId() != null == "+(packet.getStanzaId() != null));
            Logger2.b("!mResendManager.hasMessage(packet.getPacketID(), outgoing != null) == "+(!XmppConnectionManager.this.resendManager.containsMessage(packet.getPacketID(), outgoing != null)));
            Logger2.b("packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE) == null == "+(packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE) == null));
        } else {
            XmppConnectionManager.this.resendManager.addMessage((Message) packet);
        }
    }

    public ResendManager getResendManager() {
        return resendManager;
    }
}
