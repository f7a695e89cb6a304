package com.welsanor.inteam.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendState;
import com.welsanor.messaging.common.Messaging;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import unnamed.XmppConnectionManager;

/**
 * What the IM tests share: a signed-in user whose messaging service the app started, connected
 * to prosody, and a second account on prosody (Smack) as the other side.
 */
final class ImSession {
    /** The XMPP domain: the server address typed at login. */
    static final String DOMAIN = "127.0.0.1";

    final Application app;
    MainActivity main;
    ServiceController<MessagingService> service;

    ImSession(Application app) {
        this.app = app;
    }

    /**
     * Signs {@code user} in (LoginFlow), starts the messaging service from the intent the main
     * screen sent, as the phone does, and waits until its XMPP connection is logged in.
     */
    ImSession signIn(String user) throws Exception {
        clearSingletons();
        onWifi(app);
        acceptXmppCertificate(app);
        main = LoginFlow.signIn(app, user);
        Intent started;
        Intent messaging = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (messaging == null && MessagingService.class.getName().equals(started.getComponent().getClassName())) {
                messaging = started;
            }
        }
        if (messaging == null) {
            throw new AssertionError("the messaging service was not started");
        }
        service = Robolectric.buildService(MessagingService.class, messaging).create().startCommand(0, 1);
        // The first connect runs while IM init is still storing the account: it fails and retries
        // 10 s later, or, when it got the host but no user name, fails at login and stays
        // disconnected until the service starts again (the messaging job restarts it on a phone).
        // One that got the user name but neither host nor server name yet opens a stream to no
        // XMPP domain: the server's host-unknown error reaches Smack only after its 60 s reply
        // timeout, and the app then tries again; hence 90 s.
        int[] starts = {1};
        long[] nextStart = {0};
        MainLooperWait.await(() -> {
            XmppConnectionManager manager = XmppConnectionManager.getInstance(app);
            if (PreferenceManager.getDefaultSharedPreferences(app).contains("com.welsanor.messaging.pref.xmpp.auth.password")) {
                XmppConnectionManager.ConnectionState state = manager.getState();
                if (state == XmppConnectionManager.ConnectionState.WaitingForRetry) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
                } else if ((state == XmppConnectionManager.ConnectionState.Disconnected
                        || state == XmppConnectionManager.ConnectionState.InstantDisconnected)
                        && System.currentTimeMillis() > nextStart[0]) {
                    service.startCommand(0, ++starts[0]);
                    nextStart[0] = System.currentTimeMillis() + 2000;
                }
            }
            return manager.isConnected();
        }, 90);
        return this;
    }

    /** The group room "Team" at the backend stand-in: 1001 owns it, 1002 is a member. */
    static void seedTeamRoom(Backend backend, String roomId) {
        BackendState.Group group = new BackendState.Group();
        group.uniqueId = roomId;
        group.name = "Team";
        group.members.put("1001", "OWNER");
        group.members.put("1002", "MEMBER");
        synchronized (backend.state()) {
            backend.state().groups.put(group.uniqueId, group);
        }
    }

    /** Ends the service and its connection as the system does when the app is gone. */
    void stop() {
        Messaging.cancelRefreshTimer();
        if (service != null) {
            XMPPTCPConnection connection = (XMPPTCPConnection) XmppConnectionManager.getInstance(app).getConnection();
            service.destroy();
            if (connection != null) {
                connection.instantShutdown();
            }
        }
    }

    /** A phone on Wi-Fi (Robolectric's default network has no type name). */
    static void onWifi(Context context) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * The XMPP server's self-signed certificate, accepted as the app records an accepted one (its
     * serial number set true in the preferences).
     */
    static void acceptXmppCertificate(Context context) throws Exception {
        String dir = System.getenv().getOrDefault("INTEAM_SERVERS_DIR", "/tmp/inteam-servers");
        try (InputStream in = new FileInputStream(dir + "/xmpp.crt")) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(cert.getSerialNumber().toString(), true).commit();
        }
    }

    /**
     * The other side: {@code user} logged in to prosody with its PIN, resource "peer", on its own
     * (the app's connection-creation listeners, process-wide in Smack, are kept off it).
     */
    static XMPPTCPConnection peer(String user) throws Exception {
        Set<ConnectionCreationListener> listeners = ReflectionHelpers.getStaticField(
                XMPPConnectionRegistry.class, "connectionEstablishedListeners");
        List<ConnectionCreationListener> appListeners = new ArrayList<>(listeners);
        listeners.clear();
        try {
            return connectPeer(user);
        } finally {
            listeners.addAll(appListeners);
        }
    }

    private static XMPPTCPConnection connectPeer(String user) throws Exception {
        X509TrustManager trustAll = new X509TrustManager() {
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
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {trustAll}, null);
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(DOMAIN).setHost(DOMAIN).setPort(5222)
                .setUsernameAndPassword(user, "pin" + user).setResource("peer")
                .setCustomSSLContext(ssl).setHostnameVerifier((host, session) -> true)
                .build());
        connection.connect();
        connection.login();
        return connection;
    }

    /** Runs the main looper until {@code done} holds; fails after 30 s (MainLooperWait). */
    static void await(Callable<Boolean> done) throws Exception {
        MainLooperWait.await(done);
    }

    /**
     * The connection manager, message manager and store are process-wide singletons holding the
     * Application they were made with; each test has a new Application, as a new process would.
     */
    static void clearSingletons() throws Exception {
        for (String name : new String[] {"unnamed.XmppConnectionManager", "unnamed.ChatMessageManager", "unnamed.ChatMessageStore"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
