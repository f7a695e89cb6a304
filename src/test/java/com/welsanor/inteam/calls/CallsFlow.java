package com.welsanor.inteam.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.welsanor.inteam.activities.CallScreenActivity;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import android.preference.PreferenceManager;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        MainActivity main = LoginFlow.signIn(app, user);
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

    /** Types {@code digits} on the dialer's keypad (the keys are named by their digit) and taps the call button. */
    public static void dial(MainActivity main, String digits) {
        View keypad = main.findViewById(R.id.Dialer);
        for (char digit : digits.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            keypad.findViewsWithText(keys, String.valueOf(digit), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            keys.get(0).performClick();
        }
        main.findViewById(R.id.Call).performClick();
    }

    /** The call screen that the main screen opens (on a call's first state), started as the phone does. */
    public static CallScreenActivity awaitCallScreen(MainActivity main) throws InterruptedException {
        Intent intent = LoginFlow.awaitStarted(main, CallScreenActivity.class);
        if (intent == null) {
            throw new AssertionError("the call screen did not open");
        }
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The SIP peer calls {@code user} with the extra SIP headers (tools/sip-peer.sh call). */
    public static void peerCalls(String user, String... headers) throws IOException, InterruptedException {
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null && !Files.exists(dir.resolve("tools/sip-peer.sh"))) {
            dir = dir.getParent();
        }
        List<String> command = new ArrayList<>(Arrays.asList(dir.resolve("tools/sip-peer.sh").toString(), "call", user));
        command.addAll(Arrays.asList(headers));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new AssertionError("sip-peer.sh call failed: " + output);
        }
    }

    /** The SIP core's one call, or null. */
    public static LinphoneCall currentCall() {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        return core == null || core.getCallsNb() == 0 ? null : core.getCalls()[0];
    }

    /** Ends the SIP core the test's app made (it is a process-wide singleton). */
    public static void shutDown() {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            core.terminateAllCalls();
        }
        LinphoneManager.destroyInstance();
    }
}
