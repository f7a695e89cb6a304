package com.welsanor.inteam.diagnose;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.messaging.MessagingService;
import com.welsanor.inteam.start.LoginFlow;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import unnamed.LinphoneManager;
import unnamed.XmppConnectionManager;

/** What the diagnose-area tests share: the settings tab and waiting on the main looper. */
final class DiagnoseFlow {
    private DiagnoseFlow() {
    }

    /** Runs the main looper until {@code condition} holds; fails after {@code seconds}. */
    static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("condition not met in " + seconds + " s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A returning user on Wi-Fi (the SIP account of the last login saved, prosody's certificate
     * accepted as the app records one): signs {@code user} in (LoginFlow), starts the messaging
     * service from the intent the main screen sent, and waits until the SIP account is registered
     * and IM init has given the XMPP account and connection settings.
     */
    static MainActivity signInOnline(Application app, String user) throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        String dir = System.getenv().getOrDefault("INTEAM_SERVERS_DIR", "/tmp/inteam-servers");
        X509Certificate xmpp;
        try (InputStream in = new FileInputStream(dir + "/xmpp.crt")) {
            xmpp = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(xmpp.getSerialNumber().toString(), true)
                .putString(app.getString(R.string.pref_username_key), user)
                .putString(app.getString(R.string.pref_passwd_key), "secret" + user)
                .putString(app.getString(R.string.pref_domain_key), "127.0.0.1")
                .commit();
        MainActivity main = LoginFlow.signIn(app, user);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (MessagingService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(MessagingService.class, started).create().startCommand(0, 1);
                break;
            }
        }
        // the messaging connection retries on its own clock (10 s after a failed attempt): the
        // phone's clock runs on here as the real one does
        awaitInRealTime(60, () -> LinphoneManager.getInstance() != null
                && LinphoneManager.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk
                && !PreferenceManager.getDefaultSharedPreferences(app).getString("com.welsanor.messaging.pref.xmpp.auth.password", "").isEmpty()
                && XmppConnectionManager.getInstance(app).getConnectionConfig() != null
                && !XmppConnectionManager.getInstance(app).getConnectionConfig().getServiceName().isEmpty());
        return main;
    }

    /** As {@link #await}, with the phone's clock (delayed tasks) running on as the real one does. */
    static void awaitInRealTime(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("condition not met in " + seconds + " s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
