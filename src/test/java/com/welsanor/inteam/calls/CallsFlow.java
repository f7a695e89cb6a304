package com.welsanor.inteam.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.linphone.core.LinphoneCore;
import unnamed.LinphoneManager;

/** What the call tests share: a signed-in, SIP-registered app and waiting on the SIP peer. */
public final class CallsFlow {
    private CallsFlow() {
    }

    /**
     * Signs {@code user} in (LoginFlow) and waits until the SIP account is registered with the peer.
     * As on a returning user's phone, the SIP account the last login saved is in the preferences
     * when the SIP service starts (LoginFlow creates the service before its login).
     */
    public static MainActivity signInRegistered(Application app, String user) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_username_key), user)
                .putString(app.getString(R.string.pref_passwd_key), "secret" + user)
                .putString(app.getString(R.string.pref_domain_key), "127.0.0.1")
                .commit();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = LoginFlow.signIn(app, user);
        LinphoneManager lm = LinphoneManager.getInstance();
        System.out.println("DEBUG lm=" + lm + " core=" + LinphoneManager.getCore() + " proxies="
                + (LinphoneManager.getCore() == null ? "-" : java.util.Arrays.toString(LinphoneManager.getCore().getProxyConfigList()))
                + " default=" + (LinphoneManager.getCore() == null ? "-" : LinphoneManager.getCore().getDefaultProxyConfig()));
        await("SIP registration", () -> LinphoneManager.getInstance() != null
                && LinphoneManager.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk);
        return main;
    }

    /** Runs the main looper until {@code condition} holds; fails after 20 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** How many lines of the SIP peer's registrar log start with {@code text} (tools/sip-peer.sh). */
    public static int peerLogLines(String text) {
        try {
            return (int) Files.readAllLines(Paths.get(System.getenv().getOrDefault("SIP_PEER_DIR", "/tmp/sip-peer"),
                    "proxy-logs.log"), StandardCharsets.UTF_8).stream().filter(l -> l.startsWith(text)).count();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Ends the SIP core the test's app made (it is a process-wide singleton). */
    public static void shutDown() {
        LinphoneManager.destroyInstance();
    }
}
