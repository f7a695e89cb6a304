package com.welsanor.inteam.background;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The other sides of the background tests (as the calls and messaging tests reach them): the SIP
 * peer (tools/sip-peer.sh) and a second account on prosody; and the phone's set-up for IM.
 */
public final class Peers {
    /**
     * Has only static helpers, so the class is never instantiated.
     */
    private Peers() {
    }

    /** tools/sip-peer.sh with the given arguments and environment ("NAME=value" first). */
    public static void sip(String... args) throws Exception {
        File root = new File(".").getCanonicalFile();
        // Moves to parent directories until one holds tools/sip-peer.sh, so tests can start from
        // any directory below the project root.
        while (!new File(root, "tools/sip-peer.sh").exists()) {
            root = root.getParentFile();
        }
        List<String> command = new ArrayList<>();
        command.add(new File(root, "tools/sip-peer.sh").getPath());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // A NAME=value argument goes into the environment only while no plain argument has
            // been added yet. For example, ("MODE=x", "dial", "A=1") sets MODE in the environment
            // and passes "dial" and "A=1" to the script.
            if (command.size() == 1 && eq > 0 && arg.substring(0, eq).matches("[A-Z_]+")) {
                builder.environment().put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                command.add(arg);
            }
        }
        Process process = builder.start();
        // Reads all output before waiting, so the script cannot block on a full pipe; the output
        // then goes into the error message.
        String out = new String(process.getInputStream().readAllBytes());
        // Throws if the script takes longer than 20 seconds or exits non-zero.
        if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("sip-peer " + String.join(" ", args) + ": " + out);
        }
    }

    /** {@code user} logged in to prosody (domain 127.0.0.1) with its PIN, resource "peer". */
    static XMPPTCPConnection xmpp(String user) throws Exception {
        // This trust manager and the host name verifier below accept any chain and any host, so
        // the server's certificate is not checked for this peer.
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
        // The password is "pin" plus the user, for example "pin1002" for user 1002. The resource
        // is "peer".
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("127.0.0.1").setHost("127.0.0.1").setPort(5222)
                .setUsernameAndPassword(user, "pin" + user).setResource("peer")
                .setCustomSSLContext(ssl).setHostnameVerifier((host, session) -> true)
                .build());
        // connect must come before login.
        connection.connect();
        connection.login();
        return connection;
    }

    /**
     * A phone on Wi-Fi that trusts prosody's certificate (as the app records an accepted one), in a
     * fresh process: the IM singletons keep the Application they were made with.
     */
    static void prepareIm(Context context) throws Exception {
        // Sets each singleton's static instance field to null through reflection, so the next
        // access builds a new one with the current Application.
        for (String name : new String[] {"unnamed.XmppConnectionManager", "unnamed.ChatMessageManager", "unnamed.ChatMessageStore"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // A connected Wi-Fi network is reported as the active one.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the app reads the type name
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // The certificate is read from INTEAM_SERVERS_DIR, or from /tmp/inteam-servers when that
        // variable is unset.
        String dir = System.getenv().getOrDefault("INTEAM_SERVERS_DIR", "/tmp/inteam-servers");
        try (InputStream in = new FileInputStream(dir + "/xmpp.crt")) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // Uses the certificate's serial number as a preference key set to true, and commits
            // synchronously before the method returns.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(cert.getSerialNumber().toString(), true).commit();
        }
    }
}
