/*
 * Covers the app token that login obtains, against a Backend created for each test. serverToken
 * looks up the backend's record for the token that SessionManager currently holds. One test
 * shortens that record's expiry, advances the main looper by 24 hours and waits for the expiry to
 * be pushed out again. The other expires user 1001's tokens, runs the messaging service the login
 * started on a Wi-Fi network, and expects a toast, the login screen, an emptied token and auto
 * start turned off.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.messaging.MessagingService;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import java.time.Duration;
import java.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import unnamed.AppUtils;
import unnamed.SessionManager;

/**
 * The app token the login requested is refreshed by the SIP service every 24 h; a token the
 * server no longer knows (401) signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTokenTest {
    private Backend backend;
    /**
     * Set in startBackend so that both serverToken and the tests use the same application.
     */
    private Application app;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private BackendState.Token serverToken() {
        // Locks the backend's state object while reading its token map. The map is keyed by the
        // token string the app holds, so the record returned is the one the server tied to that
        // string.
        synchronized (backend.state()) {
            return backend.state().tokens.get(SessionManager.getInstance(app).getToken());
        }
    }

    @Test
    public void tokenIsRefreshedEveryDay() throws Exception {
        // a returning user: the last login found a 4.0 server, so the SIP service refreshes daily
        AppUtils.setServerFourPointZero(app, true);
        LoginFlow.signIn(app, "1001");
        BackendState.Token token = serverToken();
        assertNotNull(token);
        // Sets the expiry to 60 s from now. A refresh is then detected by an expiry more than an
        // hour past this value (soon + 3600).
        long soon = Instant.now().getEpochSecond() + 60;
        token.expiresAt = soon;

        // idleFor moves the main looper's clock forward 24 hours and runs every task scheduled
        // within that span, the daily refresh among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        // The new expiry may be written off the main thread, so await polls until it appears. The
        // final check confirms the held token string still maps to the same record, meaning it was
        // extended rather than swapped.
        SignOutTest.await(() -> token.expiresAt > soon + 3600);
        assertEquals(token, serverToken());
    }

    @Test
    public void rejectedTokenSignsTheUserOut() throws Exception {
        MainActivity main = LoginFlow.signIn(app, "1001");
        // Tokens are expired on the backend after sign-in, so the service's next request with the
        // saved token is the one that fails.
        backend.expireTokens("1001");
        // the phone starts the messaging service the login asked for: its IM set-up meets the 401
        Intent started;
        Intent messaging = null;
        // getNextStartedService pops one intent per call, so the loop drains the whole queue and
        // keeps the MessagingService intent.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (MessagingService.class.getName().equals(started.getComponent().getClassName())) {
                messaging = started;
            }
        }
        assertNotNull("the messaging service was not started", messaging);
        // a phone on Wi-Fi (Robolectric's default network has no type name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the field is set by reflection
        // before the network is made active.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Creates the service from the recorded intent and calls onStartCommand with flags 0 and
        // start id 1. This begins the IM set-up that meets the expired token.
        Robolectric.buildService(MessagingService.class, messaging).create().startCommand(0, 1);

        // awaitStarted pumps the main looper for up to 30 s, and the rejection has to reach
        // LoginActivity within that time.
        assertNotNull("LoginActivity was not started", LoginFlow.awaitStarted(main, LoginActivity.class));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.token_has_expired)));
        assertTrue(SessionManager.getInstance(app).getToken().isEmpty());
        assertFalse(AppUtils.isAutoStart(app));
    }
}
